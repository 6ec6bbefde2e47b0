/*
 * Checks that ClipPlayer.tokenize takes the longest known phrase at each point and skips text with
 * no clip, such as distances and road names. A sentence that yields no clips plays nothing.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipPlayerTest {
    @Test public void tokenizeTakesLongestPhrasesAndDropsPlaceNames() {
        ClipPlayer c = new ClipPlayer(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("qianfang_lukou", "you_zhuan", "lane_zuiyou"), c.tokenize("前方路口右转，走最右侧车道"));
        assertEquals(Arrays.asList("qianfang", "zuo_zhuan", "ranhou", "diaotou"), c.tokenize("前方 300 米左转，进入民族大道，然后马上掉头"));
        assertEquals(Arrays.asList("qianfang", "you_zhuan", "huandao"), c.tokenize("前方 300 米右转，进入环岛"));
        assertEquals(Arrays.asList("prep_youliang"), c.tokenize("请提前变到右侧两条车道"));
        assertEquals(Collections.emptyList(), c.tokenize("民族大道"));
        // speak of a sentence with no clips returns 0.
        assertEquals(0, c.speak("民族大道", 0));
        assertEquals(Collections.emptyList(), c.tokenize(null));
    }
}
