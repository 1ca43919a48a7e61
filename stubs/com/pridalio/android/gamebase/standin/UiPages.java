package com.pridalio.android.gamebase.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The pages of the game's web services that the SDK's web views open: the terms page (its "agree"
 * link hands the answers back as gamebase://termsclose), the image notices, an event page and the
 * customer-service page (which shows the parameters it got).
 */
final class UiPages extends LoopbackService {
    private final UiApis apis;

    UiPages(UiApis apis) {
        this.apis = apis;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String body;
        if (path.equals("/terms")) {
            body = termsPage();
        } else if (path.startsWith("/notice/")) {
            body = "<img alt='notice " + path.substring(8) + "' width='100%'>"
                    + "<a href='gamebase://imagenotice?action=click'>Open</a> "
                    + "<a href='gamebase://imagenotice?action=nevershowtoday'>Hide for today</a> "
                    + "<a href='gamebase://dismiss'>Close</a>";
        } else if (path.equals("/contact")) {
            body = "<h3>Customer service</h3><p>" + params + "</p><p>ticket "
                    + (params.get("ticket") != null && apis.tickets.containsKey(params.get("ticket")) ? "valid" : "none") + "</p>";
        } else {
            body = "<h3>" + path + "</h3>";
        }
        respond(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    /** Lists the terms; "agree" agrees to every item. */
    private String termsPage() {
        try {
            JSONArray contents = apis.state.terms.getJSONArray("contents");
            JSONArray answers = new JSONArray();
            StringJoiner agreePush = new StringJoiner(",");
            StringBuilder list = new StringBuilder("<ul>");
            for (int i = 0; i < contents.length(); i++) {
                JSONObject content = contents.getJSONObject(i);
                list.append("<li>").append(content.getString("name")).append("</li>");
                answers.put(new JSONObject().put("termsContentSeq", content.getInt("termsContentSeq")).put("agreed", true));
                if (content.has("agreePush")) {
                    agreePush.add(content.getString("agreePush"));
                }
            }
            String queryTerms = Base64.getUrlEncoder().encodeToString(new JSONObject().put("contents", answers)
                    .toString().getBytes(StandardCharsets.UTF_8));
            return list + "</ul><a href='gamebase://termsclose?agreepush=" + agreePush + "&showtermsflag=false&termsseq="
                    + apis.state.terms.getInt("termsSeq") + "&termsversion=" + apis.state.terms.getString("termsVersion")
                    + "&queryterms=" + queryTerms + "'>Agree</a>";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
