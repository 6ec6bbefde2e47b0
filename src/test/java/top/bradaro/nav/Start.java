/*
 * Runs the app for a manual look instead of asserting anything. It serves the API on a free local
 * port, launches with permission and feeds one fix. It then prints the status, which panels are
 * shown and the API base.
 */
package top.bradaro.nav;

import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Test;

/** 启动这个 App：mvn -B test -Dtest=Start（Robolectric 当宿主，接口用 stubs/ 里的替身） */
public class Start extends Host {
    @Test public void run() throws Exception {
        System.setProperty("nav.api", navapi.ApiStub.start(0));
        launch(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(loc(22.817, 108.3665, 0));
        idle();
        System.out.println("状态：" + text(R.id.tvState) + "\n搜索面板：" + act.findViewById(R.id.searchPanel).isShown()
                + "  导航面板：" + act.findViewById(R.id.navPanel).isShown() + "\n接口：" + Api.BASE);
    }
}
