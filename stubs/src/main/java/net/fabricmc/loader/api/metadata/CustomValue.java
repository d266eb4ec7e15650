// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.CustomValue: only the members HazaM Core and the start call.
package net.fabricmc.loader.api.metadata;

public interface CustomValue {
    CvType getType();

    /** @throws ClassCastException when this is not an object */
    CvObject getAsObject();

    /** @throws ClassCastException when this is not a string */
    String getAsString();

    interface CvObject extends CustomValue {
        boolean containsKey(String key);

        /** The entry of that key, or null. */
        CustomValue get(String key);
    }

    enum CvType { OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL }
}
