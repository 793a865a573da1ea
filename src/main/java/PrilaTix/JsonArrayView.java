package PrilaTix;

/**
 * An array node that reports a size and elements without storing the elements.
 */
class JsonArrayView extends JsonNode {

    private JsonNode template;
    private int count;

    /**
     * Construct a view on a JsonNode of type Array where no values are actually stored in memory beyond
     * the template value node.
     * @param id The moniker of the source array node.
     * @param template The template node to be used as the content for each array node.
     * @param count The number of nodes in this array.
     */
    protected JsonArrayView(Object id, JsonNode template, int count) {
        super(id, JsonNode.NodeType.Array);
        this.template = template;
        this.count = count;
    }

    private JsonArrayView() {}

    @Override
    public int size() {
        // A count of -1 marks an ordinary array. A count of 0 is a valid empty view.
        if (count > -1)
            return count;
        return super.size();
    }

    @Override
    public JsonNode get(int index) {
        // Each call returns a new clone with its index set, so changes to a returned element are
        // not kept.
        if (count > -1) {
            // If this is a dynamic array, then the returned value of each index is actually the template
            JsonNode indexNode = template.clone();
            indexNode.index = index;
            return indexNode;
        }
        return super.get(index);
    }

    @Override
    public JsonNode clone() {
        var c = new JsonArrayView();
        c.copyFrom(this);
        c.count = count;
        // The copy shares the template with this view; the template is not cloned.
        c.template = template;
        return c;
    }
}
