// Part of the backend stand-in (see StubServer): the app's system settings and the images it loads.
package stub.server;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class SystemApi {
    /** Settings by the app's id ("1"), in the shape HomeFragment stores them; tests may change them. */
    public static final Map<String, JSONObject> settings = new HashMap<>();

    static void register() throws Exception {
        settings.put("1", new JSONObject()
                .put("name", "大家都在搜：连衣裙")
                .put("startup", "https://www.shop.example/images/launch.png")
                .put("startup_url", "#")
                .put("agreement", "https://www.shop.example/pages/agreement")
                .put("about_us", "https://www.shop.example/pages/about")
                .put("feedback", "https://www.shop.example/pages/feedback")
                .put("share_url", "https://www.shop.example/share")
                .put("qq", "800800800"));

        // The settings of one app id, with the caller's own token as "auth" ("" for a guest).
        StubServer.route("GET /v3/system/system", request -> {
            JSONObject app = settings.get(request.param("id"));
            if (app == null) {
                throw new StubServer.ApiError(404, "应用不存在");
            }
            JSONObject member = request.member();
            return new JSONObject(app.toString()).put("auth", member == null ? "" : member.getString("auth"));
        });

        // Any image: a small solid PNG whose colour follows its name.
        StubServer.route("GET /images/*", request -> {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Color colour = new Color(String.join("/", request.pathArgs).hashCode() & 0xFFFFFF);
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 48; x++) {
                    image.setRGB(x, y, colour.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new StubServer.Raw("image/png", png.toByteArray());
        });
    }
}
