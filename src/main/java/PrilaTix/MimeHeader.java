/*
 * Holds one header as a name fixed at construction and content that setContent may replace.
 */
package PrilaTix;

class MimeHeader {
    private final String name;
    private String content;

    MimeHeader(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Case is ignored, so "Content-Type" matches "content-type"; a null argument gives false.
     */
    public boolean matchesName(String headerName) {
        return name.equalsIgnoreCase(headerName);
    }
}
