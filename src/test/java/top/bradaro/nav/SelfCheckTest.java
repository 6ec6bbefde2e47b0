/*
 * Exercises the self-check report. The dialog from the check button lists every item with a ✅ or ❌
 * mark, shows a fix line only under failed items, and gives a title counting the failures. Its
 * buttons copy the text and rerun the check against a changed server reply.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SelfCheckTest extends Host {
    @Test public void selfCheckReportsEachItemWithItsFixAndCopies() throws Exception {
        open(true);   // 开屏 6 秒的自动自检有不正常的项，弹过窗
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
                x -> String.valueOf(shadowOf((AlertDialog) x).getTitle()).startsWith("自检结果（")));
        act.findViewById(R.id.btnSelfCheck).performClick();
        AlertDialog d = newDialog(ShadowAlertDialog.getLatestAlertDialog());
        String msg = shadowOf(d).getMessage().toString();
        // The count is 3 because the speech, location-signal and map-tile items fail; the first ❌
        // line is the summary, not an item.
        assertEquals("自检结果（3 项不正常）", shadowOf(d).getTitle());
        for (String line : new String[]{"❌ 有 3 项不正常\n", "✅ 定位权限：已允许\n", "✅ 定位开关：GPS 开 · 网络定位关\n",
                "✅ 后台服务：在运行\n", "❌ 语音合成：不可用（starting）\n      → 不影响使用", "✅ 媒体音量：7 / 15\n",
                "✅ 预录语音：包里有 36 条片段\n", "❌ 定位信号：还没收到过定位\n      → 到窗边", "❌ 地图瓦片：",
                "\n      → 地图会显示空白", "✅ 服务器接口：能规划路线（2 段）\n"})
            assertTrue(line, msg.contains(line));

        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(msg, act.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // Swaps the server reply for one with an empty step list, so the rerun marks the server
        // item as failed with 0 segments.
        fault = "200 {\"ok\":true,\"steps\":[]}";
        press(d, AlertDialog.BUTTON_POSITIVE);
        d = newDialog(d);
        assertTrue(shadowOf(d).getMessage().toString().contains("❌ 服务器接口：能规划路线（0 段）\n"));
    }

    @Test public void reportTextListsFixesOnlyForFailedItems() {
        SelfCheck.Report r = new SelfCheck.Report();
        r.add(true, "甲", "好", "用不着");
        assertEquals("✅ 全部正常\n\n✅ 甲：好\n", r.toText());
        r.add(false, "乙", "坏", "这样修");
        // A null fix prints no arrow line, and a passing item's fix is not printed.
        r.add(false, "丙", "坏", null);
        assertEquals("❌ 有 2 项不正常\n\n✅ 甲：好\n❌ 乙：坏\n      → 这样修\n❌ 丙：坏\n", r.toText());
    }
}
