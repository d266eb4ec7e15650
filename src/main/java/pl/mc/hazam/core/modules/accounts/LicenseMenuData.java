/*
 * Checks outgoing license-menu requests and turns the server's JSON reply into immutable View and
 * Item records, rejecting anything outside tight bounds. A Request validates its own action,
 * product, number and page combination, and json() builds the request body from it. parse() then
 * reads the reply's "license_menu" object against that same request. An error view is reduced to a
 * fixed set of keys. Any other view must match the kind the request asked for. Counts, formats,
 * links and uniqueness are checked for every item, and any Gson, URI or time parsing failure is
 * rethrown as one IOException.
 */
package pl.mc.hazam.core.modules.accounts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Immutable client-side model for bounded, secret-free license menu pages. */
public final class LicenseMenuData {
    private LicenseMenuData() {
    }

    /**
     * Action must be one of four values and page must be 1..40. "list" needs an empty product,
     * while the other actions need a code of one capital letter plus 1 to 15 capitals or digits.
     * activate and deactivate need "HML-" plus 24 hex digits; list and choices need an empty
     * number. For example, ("choices", "AB", "", 1) passes but ("activate", "AB", "", 1) fails.
     */
    public record Request(String action, String product, String number, int page) {
        public Request {
            if (!Set.of("list", "choices", "activate", "deactivate").contains(action) || page < 1 || page > 40
                    || (action.equals("list") ? !product.isEmpty() : !product.matches("[A-Z][A-Z0-9]{1,15}"))
                    || (Set.of("activate", "deactivate").contains(action)
                    ? !number.matches("HML-[A-F0-9]{24}") : !number.isEmpty())) {
                throw new IllegalArgumentException("Invalid license menu action");
            }
        }

        /**
         * Empty product and number are left out, so a list request sends only action and page. The
         * number is sent under "license_number".
         */
        JsonObject json() {
            var body = new JsonObject();
            body.addProperty("action", action);
            body.addProperty("page", page);
            if (!product.isEmpty()) {
                body.addProperty("product", product);
            }
            if (!number.isEmpty()) {
                body.addProperty("license_number", number);
            }
            return body;
        }
    }

    public record Item(String code, String state, String number, String expires, String url, int days) {
    }

    public record View(String kind, String product, String url, int page, int pages, List<Item> items, String error) {
        public View {
            // Copies items into an unmodifiable list, so a View cannot change after construction.
            items = List.copyOf(items);
        }

        /**
         * An error view is always page 1 of 1 with no items, and it carries the key in the error
         * field.
         */
        public static View error(String key) {
            return new View("error", "", "", 1, 1, List.of(), key);
        }
    }

    static View parse(JsonObject json, Request request) throws IOException {
        try {
            var menu = json.getAsJsonObject("license_menu");
            if (menu == null) {
                throw new IOException("License menu unavailable");
            }
            var kind = AccountClient.text(menu, "view", 10);
            // Any error key outside these four becomes "unavailable", so callers only ever see a
            // known key.
            if (kind.equals("error")) {
                var error = AccountClient.text(menu, "error", 80);
                return View.error(Set.of(
                        "license.unavailable", "license.product_unavailable",
                        "hc.connection_missing", "hc.verify_email").contains(error) ? error : "unavailable");
            }
            // A choices request must get a "choices" view; list, activate and deactivate all
            // expect a "list" view back.
            var selection = request.action().equals("choices");
            if (!kind.equals(selection ? "choices" : "list")) {
                throw new IOException("Unexpected license menu view");
            }
            var page = integer(menu, "page", 1, 40);
            // The minimum for pages is the page just read, so page 3 with pages 2 is rejected.
            var pages = integer(menu, "pages", page, 40);
            var product = selection ? AccountClient.text(menu, "product", 16) : "";
            if (selection && !product.equals(request.product())) {
                throw new IOException("Unexpected license product");
            }
            // In a choices view one top-level link is shared by every item and stored in the View.
            // In a list view each item carries its own link and the View link is empty.
            var previous = selection ? url(menu) : "";
            var values = menu.getAsJsonArray("items");
            if (values == null || values.size() > 5) {
                throw new IOException("Oversized license menu");
            }
            var items = new ArrayList<Item>();
            // Duplicates are detected by license number in a choices view and by product code in a
            // list view.
            var seen = new HashSet<String>();
            for (JsonElement value : values) {
                var item = value.getAsJsonObject();
                var number = optional(item, "license_number", 28);
                // A number is optional in list items but required in choices items; when present,
                // it must match the public format.
                if ((!number.isEmpty() && !number.matches("HML-[A-F0-9]{24}")) || (selection && number.isEmpty())) {
                    throw new IOException("Invalid public license number");
                }
                var code = selection ? product : AccountClient.text(item, "code", 16);
                var state = selection ? "CHOICE" : AccountClient.text(item, "state", 20);
                if (!code.matches("[A-Z][A-Z0-9]{1,15}") || (!selection && !Set.of(
                        "FREE", "UNAVAILABLE", "UNSUPPORTED", "INACTIVE", "PENDING", "ACTIVE", "RELEASING", "FAILED").contains(state))
                        || !seen.add(selection ? number : code)) {
                    throw new IOException("Invalid license product state");
                }
                var expires = optional(item, "expires", 30);
                if (!expires.isEmpty()) {
                    // Parsed only to validate the timestamp; a bad value throws a runtime
                    // exception, which becomes an IOException below, and the stored text is
                    // unchanged.
                    Instant.parse(expires);
                }
                items.add(new Item(code, state, number, expires, selection ? previous : url(item),
                        selection ? integer(item, "days", 1, 36500) : 0));
            }
            return new View(kind, product, previous, page, pages, items, "");
        } catch (RuntimeException exception) {
            throw new IOException("Invalid license menu response");
        }
    }

    /**
     * Only an explicit empty string short-circuits to ""; any other value, including an absent
     * property, is handed to AccountClient.text with the length cap.
     */
    private static String optional(JsonObject json, String property, int length) throws IOException {
        var value = json.get(property);
        if (value instanceof JsonPrimitive primitive && primitive.isString() && primitive.getAsString().isEmpty()) {
            return "";
        }
        return AccountClient.text(json, property, length);
    }

    /**
     * A non-empty link must use https on the one allowed host, with no explicit port, user info,
     * query or fragment. Its path must be a single segment with a trailing slash: "/abc_1/"
     * passes, "/a/b/" fails.
     */
    private static String url(JsonObject json) throws IOException {
        var text = optional(json, "url", 180);
        if (text.isEmpty()) {
            return text;
        }
        var uri = URI.create(text);
        if (!"https".equals(uri.getScheme()) || !"shop.example".equals(uri.getHost()) || uri.getPort() != -1
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !uri.getRawPath().matches("/[A-Za-z0-9_-]{1,100}/")) {
            throw new IOException("Invalid product link");
        }
        return text;
    }

    /**
     * The value must be a JSON number whose text is 1 to 5 digits, so "-1", "3.0" and "1e2" are
     * rejected before getAsInt. The result is then range-checked.
     */
    private static int integer(JsonObject json, String property, int minimum, int maximum) throws IOException {
        var element = json.get(property);
        if (!(element instanceof JsonPrimitive primitive && primitive.isNumber()
                && primitive.getAsString().matches("[0-9]{1,5}"))) {
            throw new IOException("Invalid license page");
        }
        var value = primitive.getAsInt();
        if (value < minimum || value > maximum) {
            throw new IOException("Invalid license page");
        }
        return value;
    }
}
