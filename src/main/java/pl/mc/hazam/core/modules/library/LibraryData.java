/*
 * Builds the JSON query for one product-library page and turns the server's reply into an
 * immutable Page of entries, each carrying a SignedRelease. query rejects bad input before
 * building anything. parse first checks that the reply matches the expected API version, engine,
 * Minecraft string and category, then checks counts, pagination and every item. text and integer
 * are the shared field validators; they throw IllegalArgumentException, and parse turns that and
 * any other runtime failure into one IOException.
 */
package pl.mc.hazam.core.modules.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.mc.hazam.core.modules.updates.SignedRelease;

/** Parsing and contracts for signed product-library pages. */
public final class LibraryData {
    /**
     * The order here fixes the order in which parse reads counts, and query accepts only these
     * four names.
     */
    public static final List<String> CATEGORIES = List.of("free", "paid", "special", "demo");
    public record Entry(String code,String name,String category,String description,
            URI url,SignedRelease release) {}
    /**
     * counts holds one entry per category; page and pages are 1-based.
     */
    public record Page(Map<String,Integer> counts,String category,int page,int pages,
            List<Entry> items) {}
    private LibraryData(){}
    /**
     * page must be 1 to 1000, and product must be empty or a code such as "HC". An empty product
     * leaves the property out, so query("free",2,"") yields {"category":"free","page":2}.
     */
    public static JsonObject query(String category,int page,String product) {
        if(!CATEGORIES.contains(category)||page<1||page>1000
                ||!product.matches("(?:[A-Z][A-Z0-9]{1,15})?"))
            throw new IllegalArgumentException("Invalid library query");
        JsonObject query=new JsonObject(); query.addProperty("category",category);
        query.addProperty("page",page); if(!product.isEmpty())query.addProperty("product",product);
        return query;
    }
    public static Page parse(JsonObject json,String minecraft,String expectedCategory)
            throws IOException {
        // Wrong JSON shapes also land in the catch below: a missing object makes getAsJsonObject
        // return null, and a later call on it throws a NullPointerException, while a wrong element
        // type throws from Gson.
        try{
            if(!text(json,"api_version",8).equals("v1")||!text(json,"engine",16).equals("FABRIC")
                    ||!text(json,"minecraft",64).equals(minecraft)
                    ||!text(json,"category",16).equals(expectedCategory))
                throw new IllegalArgumentException("Incompatible library");
            LinkedHashMap<String,Integer> counts=new LinkedHashMap<>();
            for(String category:CATEGORIES)
                counts.put(category,integer(json.getAsJsonObject("counts"),category,0,15000));
            // Demo may appear as a key but must report zero products.
            if(counts.get("demo")!=0)throw new IllegalArgumentException("Demo is reserved");
            int page=integer(json,"page",1,1000); int pages=integer(json,"pages",1,1000);
            // Pages are derived at 15 items per page, rounded up. A count of 31 gives (31+14)/15 =
            // 3, and a count of 0 still gives 1 page.
            if(page>pages||pages!=Math.max(1,(counts.get(expectedCategory)+14)/15))
                throw new IllegalArgumentException("Invalid pagination");
            JsonArray items=json.getAsJsonArray("items"); if(items.size()>15)
                throw new IllegalArgumentException("Oversized page");
            List<Entry> entries=new ArrayList<>(); HashSet<String> seen=new HashSet<>();
            for(JsonElement item:items){JsonObject row=item.getAsJsonObject();
                // seen.add returns false on a repeated code, so duplicates in one page are
                // rejected.
                String code=text(row,"code",16); if(!code.matches("[A-Z][A-Z0-9]{1,15}")
                        ||!seen.add(code)||!text(row,"category",16).equals(expectedCategory))
                    throw new IllegalArgumentException("Invalid product");
                URI url=URI.create(text(row,"url",250));
                // The URL must match the fixed https prefix exactly, followed by one lowercase,
                // hyphen-separated segment and a trailing slash.
                if(!url.toString().matches("https://catalog\\.example/[a-z0-9]+(?:-[a-z0-9]+)*/"))
                    throw new IllegalArgumentException("Invalid product URL");
                JsonObject r=row.getAsJsonObject("release"); JsonObject signature=r.getAsJsonObject("signature");
                // The signed release must name the same product code as its row and use Ed25519.
                if(!text(r.getAsJsonObject("product"),"code",16).equals(code)
                        ||!text(signature,"algorithm",16).equals("Ed25519"))
                    throw new IllegalArgumentException("Invalid artifact identity");
                // size_bytes is capped at 32 MiB (33554432 bytes); ids and numbers must be at
                // least 1.
                SignedRelease release=new SignedRelease(integer(r,"id",1,Integer.MAX_VALUE),code,
                        text(r,"engine",16),text(r,"minecraft",64),text(r,"edition",8),
                        text(r,"stage",16),integer(r,"number",1,Integer.MAX_VALUE),
                        text(r,"filename",180),integer(r,"size_bytes",1,32*1024*1024),
                        text(r,"sha256",64),text(signature,"key_id",64),text(signature,"value",88));
                if(!release.minecraft().equals(minecraft))
                    throw new IllegalArgumentException("Incompatible release");
                entries.add(new Entry(code,text(row,"name",160),expectedCategory,
                        text(row,"description",1000),url,release));
            }
            return new Page(Map.copyOf(counts),expectedCategory,page,pages,List.copyOf(entries));
        }catch(RuntimeException invalid){throw new IOException("Invalid product library response",invalid);}
    }
    /**
     * A missing key yields null, which fails the instanceof test. Length counts UTF-16 chars, and
     * any ISO control character, such as a newline, is rejected.
     */
    private static String text(JsonObject row,String key,int max){
        if(!(row.get(key) instanceof JsonPrimitive p)||!p.isString()||p.getAsString().length()>max
                ||p.getAsString().codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Invalid library text");
        return p.getAsString();
    }
    private static int integer(JsonObject row,String key,int min,int max){
        // The number's text must be 1 to 10 plain digits, so negatives, decimals and exponents
        // fail. A 10-digit value above 2147483647 makes parseInt throw NumberFormatException,
        // which parse also catches.
        if(!(row.get(key) instanceof JsonPrimitive p)||!p.isNumber()||!p.getAsString().matches("[0-9]{1,10}"))
            throw new IllegalArgumentException("Invalid library count");
        int result=Integer.parseInt(p.getAsString()); if(result<min||result>max)
            throw new IllegalArgumentException("Invalid library range"); return result;
    }
}
