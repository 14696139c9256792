// Stand-in for the map renderer's attribution formatter (a library that can't be had here): the
// attribution's text without its HTML markup.
package format;

public final class AttributionFormatter {
    public static void appendAttribution(StringBuilder sb, String attribution, Object options) {
        sb.append(attribution.replaceAll("<[^>]*>", "").trim());
    }
}
