/*
 * Holds the game's fixed lookup tables as interface constants, most of them fourteen entries long,
 * plus a shared default font and its line height. Initializing the field started calls
 * Init.initialize, so that call runs once, when the interface is first initialized.
 */
import javax.microedition.lcdui.Font;

interface GameConstants
{
	/**
	 * Four rows; barrelXs and laneStarts also have one entry per row.
	 */
	static final int[] barRowYs = new int[] { 117, 156, 195, 234 };
	static final int[] barrelXs = new int[] { 206, 202, 198, 194 };
	static final int[][] laneStarts = new int[][] { { 27, 83 }, { 19, 122 }, { 11, 161 }, { 3, 200 } };
	static final int[] flags = new int[] { 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0 };
	/**
	 * Fourteen rows, like flags and counts; -1 pads each row to four kinds, and the last row holds
	 * only -1.
	 */
	static final int[][] levelVisitorKinds = new int[][] { { 0, 1, -1, -1 }, { 0, 1, -1, -1 }, { 0, 1, 2, -1 }, { 0, 1, 2, 3 }, { 0, 2, 3, 4 }, { 2, 3, 4, 5 }, { 3, 4, 5, 6 }, { 4, 5, 6, 7 }, { 5, 6, 7, 8 }, { 6, 7, 8, 9 }, { 2, 7, 8, 9 }, { 2, 3, 8, 9 }, { 9, -1, -1, -1 }, { -1 } };
	static final int[] counts = new int[] { 0, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 5, 4, 1 };
	static final int[] limits = new int[] { 2, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 1 };
	/**
	 * Fourteen entries, matching the length of counts, limits, barrelCounts and accelSteps.
	 */
	static final int[] bases = new int[] { -1, 120, 117, 113, 110, 106, 102, 99, 95, 91, 88, 84, 80, 50 };
	static final int[] barrelCounts = new int[] { 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 4, 1 };
	static final int[] accelSteps = new int[] { 10, 10, 12, 13, 15, 16, 18, 19, 21, 22, 24, 25, 26, 45 };
	/**
	 * Fifteen rows, one more than the per-level tables; the non-zero rows run back to back: 0-5,
	 * 6-11, 12-16, 17-24, 25-29 and 30-35.
	 */
	static final int[][] ranges = new int[][] { { 0, 5 }, { 6, 11 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 12, 16 }, { 17, 24 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 25, 29 }, { 30, 35 }, { 0, 0 } };
	/**
	 * Six entries, like pairs and retreatSpeeds; each step is three shorter, from 16 down to 1.
	 */
	static final int[] stepDurations = new int[] { 16, 13, 10, 7, 4, 1 };
	static final int[][] pairs = new int[][] { { 150, 300 }, { 140, 250 }, { 130, 200 }, { 120, 150 }, { 110, 100 }, { 100, 50 } };
	static final int[] retreatSpeeds = new int[] { 33, 37, 40, 43, 46, 50 };
	/**
	 * Ten entries; the kinds in levelVisitorKinds also run from 0 to 9.
	 */
	static final int[] prices = new int[] { 100, 100, 150, 150, 200, 200, 200, 250, 250, 300 };
	/**
	 * Five rising steps, from 3000 to 45000.
	 */
	static final int[] upgradePrices = new int[] { 3000, 9000, 18000, 30000, 45000 };
	static final int[] soundPriorities = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Face 0, style 0 and size 8 are MIDP's system face, plain style and small size.
	 */
	Font font = Font.getFont(0, 0, 8);
	/**
	 * Measured once, when the interface is initialized.
	 */
	int fontHeight = GameConstants.font.getHeight();
	boolean started = Init.initialize();
	final class Init { static boolean initialize()
	{
		font.stringWidth("晶");

		String[] names = new String[] { "< 小星 >", "< 凌风 >" };
		String[] softKeys = new String[] { "返回", "翻页", "菜单", "退出", "确定", "升级", "完成", "跳过", "", "", "" };
		String[] menuItems = new String[] { "< 开始游戏 >", "< 小知识 >", "< 更多游戏 >", "< 帮助 >", "< 关于 >", "< 退出 >" };
		int[] spacings = new int[] { 10, 9, 10, 10 };
		long[] offsets = new long[] { 0, 87, 321, 2564, 3702, 29557, 57494, 58294, 58877, 59393, 60037, 60652, 61256, 61869, 62755, 63558, 64645, 65635, 67537, 68132, 68599, 69009, 89668, 89803, 89938, 94542, 95745, 95767, 95789, 95811, 95833, 95855, 95877, 95931, 95985, 96039, 96093 };
		return true;
	} }
}
