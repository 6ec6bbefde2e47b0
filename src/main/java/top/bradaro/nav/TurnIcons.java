/*
 * Maps free Chinese instruction text to drawable ids by testing keyword patterns in a fixed order,
 * where the first match wins. The order decides the result: a slight-turn word such as 左前方 also
 * contains 左, so it must be tested before plain left. Null input is treated as empty text and ends
 * at the straight icon.
 */
package top.bradaro.nav;

/**
 * 导航图标映射：按文字里的中文关键词挑对应的向量图资源 id。
 */
public final class TurnIcons {

    private TurnIcons() {}

    /** 导航主图标：把动作和修饰词拼起来按关键词判断。 */
    public static int forAction(String action, String modifier) {
        // For example, action "左转" with a null modifier becomes "左转 " and matches the left-turn
        // rule.
        String mod = (action == null ? "" : action) + " " + (modifier == null ? "" : modifier);
        // Arrival and departure words outrank every turn word, even when the text also contains
        // one.
        if (mod.matches(".*(到达|终点|目的地|已到).*")) return R.drawable.ic_turn_arrive;
        if (mod.matches(".*(出发|起点|开始).*")) return R.drawable.ic_turn_depart;
        if (mod.matches(".*(环岛|绕行).*")) return R.drawable.ic_turn_roundabout;
        if (mod.matches(".*(掉头|调头|U型|U形|回转).*")) return R.drawable.ic_turn_uturn;
        if (mod.matches(".*(左前方|左前|向左前).*")) return R.drawable.ic_turn_slight_left;
        if (mod.matches(".*(右前方|右前|向右前).*")) return R.drawable.ic_turn_slight_right;
        // Tested before the plain-left rule so that text such as "靠左行驶" gets the merge icon.
        if (mod.contains("靠左")) return R.drawable.ic_turn_merge_left;
        if (mod.contains("靠右")) return R.drawable.ic_turn_merge_right;
        if (mod.matches(".*(左转|左拐|向左).*")) return R.drawable.ic_turn_left;
        if (mod.matches(".*(右转|右拐|向右).*")) return R.drawable.ic_turn_right;
        return R.drawable.ic_turn_straight;
    }

    /** 车道指引图标：按车道提示文本里的关键词或箭头字符判断。 */
    public static int forLane(String lane) {
        String laneText = lane == null ? "" : lane;
        if (laneText.matches(".*(掉头|调头|U型|U形).*")) return R.drawable.ic_lane_uturn;
        if (laneText.matches(".*(左前方|左前).*")) return R.drawable.ic_lane_slight_left;
        if (laneText.matches(".*(右前方|右前).*")) return R.drawable.ic_lane_slight_right;
        // Unlike forAction, keeping left or right reuses the slight-turn lane icons.
        if (laneText.contains("靠左")) return R.drawable.ic_lane_slight_left;
        if (laneText.contains("靠右")) return R.drawable.ic_lane_slight_right;
        // Arrow characters count alongside the words, so "↰" alone selects the left lane icon.
        if (laneText.matches(".*(左|↰|⬅).*")) return R.drawable.ic_lane_left;
        if (laneText.matches(".*(右|↱|➡).*")) return R.drawable.ic_lane_right;
        return R.drawable.ic_lane_straight;
    }
}
