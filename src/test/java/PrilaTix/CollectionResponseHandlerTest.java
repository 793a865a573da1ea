/*
 * Checks the status code and context type a collection response sets, by running the handler
 * against a bare config and reading the status back from its _response entity.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class CollectionResponseHandlerTest {

  /**
   * Builds a config with namespace ns and the operation on its scope stack, feeds it rows empty
   * entities, and checks the context type on the way, e.g. Collection(ns.ItemsOutput) for Items.
   */
  private static String status(OperationXml op, int rows, boolean creating) throws QueryException {
    ConnectionConfig cfg = new ConnectionConfig();
    cfg.getDocument().setAttribute("namespace", "ns");
    cfg.state.containers.push(new OperationScope(op));
    Vector<EntityMetadata> result = new Vector<>();
    for (int i = 0; i < rows; i++) {
      result.add(new EntityMetadata());
    }
    CollectionResponseHandler h = new CollectionResponseHandler();
    h.respond(cfg, result, creating);
    assertEquals("Collection(ns." + op.name + "Output)", h.contextType);
    return cfg.getEntity("_response").get("statuscode");
  }

  @Test
  void statusFollowsRowsAndCreation() throws Exception {
    assertEquals("204", status(new OperationXml("Empty"), 0, false));
    OperationXml items = new OperationXml("Items");
    items.outputs.add(new SchemaColumn("Id", "int"));
    assertEquals("200", status(items, 2, false));
    assertEquals("201", status(items, 1, true));
  }
}
