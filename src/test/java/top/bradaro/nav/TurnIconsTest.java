/*
 * Pins the keyword order of TurnIcons: instruction words for arrive, depart, roundabout, U-turn,
 * slight turns and keeping left or right beat a contrary action word. An action alone still picks
 * left or right, and null input falls back to straight.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TurnIconsTest {
    @Test public void firstMatchingKeywordWins() {
        Object[][] turns = {{"左转", "到达目的地", R.drawable.ic_turn_arrive}, {"右转", "出发", R.drawable.ic_turn_depart},
                {"左转", "进入环岛", R.drawable.ic_turn_roundabout}, {"左转", "调头", R.drawable.ic_turn_uturn},
                {"", "向左前方行驶", R.drawable.ic_turn_slight_left}, {"", "向右前方行驶", R.drawable.ic_turn_slight_right},
                {"左转", "靠左", R.drawable.ic_turn_merge_left}, {"", "靠右", R.drawable.ic_turn_merge_right},
                {"向左", "", R.drawable.ic_turn_left}, {"右拐", "", R.drawable.ic_turn_right}, {null, null, R.drawable.ic_turn_straight}};
        for (Object[] t : turns) assertEquals(String.valueOf(t[1]), t[2], TurnIcons.forAction((String) t[0], (String) t[1]));
        // Lane text maps 靠左 and 左前方 alike to the slight-left icon, the ↱ symbol counts as right,
        // and null gives straight.
        Object[][] lanes = {{"掉头", R.drawable.ic_lane_uturn}, {"左前方", R.drawable.ic_lane_slight_left},
                {"右前", R.drawable.ic_lane_slight_right}, {"靠左", R.drawable.ic_lane_slight_left},
                {"靠右", R.drawable.ic_lane_slight_right}, {"左转", R.drawable.ic_lane_left}, {"↱", R.drawable.ic_lane_right},
                {null, R.drawable.ic_lane_straight}};
        for (Object[] l : lanes) assertEquals(l[1], TurnIcons.forLane((String) l[0]));
    }
}
