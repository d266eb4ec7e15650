package pl.mc.hazam.core.modules.library;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.*;
import java.util.stream.*;

import org.junit.jupiter.api.Test;

class LibraryDataTest {
    static String item(String code) {
        return ("{'code':'@','name':'Mod','category':'free','description':'d','url':'https://catalog.example/hazam-mod/','release':{'id':2001,'product':{'code':'@'},"
                + "'engine':'FABRIC','minecraft':'1.21.11','edition':'BASIC','stage':'BETA','number':1,'filename':'@_FABRIC_MC-1.21.11_BETA_001.jar','size_bytes':10,"
                + "'sha256':'" + "a".repeat(64) + "','signature':{'algorithm':'Ed25519','key_id':'k','value':'" + "A".repeat(86) + "=='}}}").replace("@", code);
    }

    static String page(String items) {
        return "{'api_version':'v1','engine':'FABRIC','minecraft':'1.21.11','category':'free','counts':{'free':16,'paid':1,'special':0,'demo':0},'page':2,'pages':2,'items':[" + items + "]}";
    }

    static LibraryData.Page parse(String json, String category) throws IOException {
        return LibraryData.parse(JsonParser.parseString(json).getAsJsonObject(), "1.21.11", category);
    }

    @Test void parsesSignedPagesAndRefusesInconsistentOnes() throws IOException {
        var valid = page(item("HMM") + "," + item("HAB"));
        var page = parse(valid, "free");
        assertEquals(List.of(Map.of("free", 16, "paid", 1, "special", 0, "demo", 0), 2, 2), List.of(page.counts(), page.page(), page.pages()));
        var entry = page.items().getFirst();
        assertEquals(List.of("HMM", "https://catalog.example/hazam-mod/", 2001L, "HMM_FABRIC_MC-1.21.11_BETA_001.jar"),
                List.of(entry.code(), entry.url().toString(), entry.release().id(), entry.release().filename()));
        var sixteen = IntStream.range(0, 16).mapToObj(index -> item("HX" + (char) ('A' + index))).collect(Collectors.joining(","));
        for (var bad : List.of(valid.replace("'demo':0", "'demo':1"), valid.replace("'pages':2", "'pages':3"), valid.replace("'page':2", "'page':3"), valid.replaceFirst("hazam-mod/", "Hazam/"), valid.replaceFirst("hazam-mod/", "hazam-mod/?q=1"),
                valid.replaceFirst("'category':'free','desc", "'category':'paid','desc"),
                valid.replaceFirst("'product':\\{'code':'HMM'", "'product':{'code':'HAB'"), valid.replaceFirst("Ed25519", "RSA"),
                valid.replaceFirst("'minecraft':'1.21.11','edition'", "'minecraft':'1.21.10','edition'"),
                page(item("HMM") + "," + item("HMM")), page(sixteen)))
            assertThrows(IOException.class, () -> parse(bad, "free"), bad);
        assertThrows(IOException.class, () -> parse(valid, "paid"));
    }

    @Test void queryValidation() {
        assertEquals("{\"category\":\"free\",\"page\":1}", LibraryData.query("free", 1, "").toString());
        assertEquals("{\"category\":\"demo\",\"page\":1000,\"product\":\"HMM\"}", LibraryData.query("demo", 1000, "HMM").toString());
        for (var bad : List.<Runnable>of(() -> LibraryData.query("gold", 1, ""), () -> LibraryData.query("free", 0, ""),
                () -> LibraryData.query("free", 1001, ""), () -> LibraryData.query("free", 1, "hmm")))
            assertThrows(IllegalArgumentException.class, bad::run);
    }
}
