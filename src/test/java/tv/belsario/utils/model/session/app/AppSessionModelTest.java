/*
 * Checks AppSessionModel's custom properties. Set keeps the given object itself, and add merges
 * keys into a different object with later values winning (b goes from 2 to 3) while the earlier
 * object stays untouched. A later set replaces everything. The string compares rely on keys
 * printing in insertion order.
 */
package tv.belsario.utils.model.session.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSessionModelTest {

    @Test
    public void setsAndAddsCustomProperties() throws Exception {
        AppSessionModel model = AppSessionModel.getInstance();
        JSONObject first = new JSONObject("{\"a\":1,\"b\":2}");
        model.setCustomAttributes(first);
        assertSame(first, model.getCustomProperties());

        model.addCustomAttributes(new JSONObject("{\"b\":3,\"c\":4}"));

        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", model.getCustomProperties().toString());
        // The object handed out before keeps its contents.
        assertEquals("{\"a\":1,\"b\":2}", first.toString());

        model.setCustomAttributes(new JSONObject("{\"z\":0}"));
        assertEquals("{\"z\":0}", model.getCustomProperties().toString());
    }
}
