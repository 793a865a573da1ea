/*
 * Adapts an HttpSession to string-based attribute access. Values are stored as given, and read
 * back through toString, or as null when absent.
 */
package PrilaTix;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

class SessionAttributes implements SessionAttributeAccess {

    private HttpSession session;

    public SessionAttributes(HttpSession session) {
        this.session = session;
    }

    @Override
    public String[] getAttributeNames() {
        // Walks the names once to count them, then again to fill an array of that size.
        Enumeration names = session.getAttributeNames();

        int count = 0;
        while (names.hasMoreElements()) {
            names.nextElement();
            count++;
        }

        names = session.getAttributeNames();
        String[] arr = new String[count];
        count = 0;
        while (names.hasMoreElements()) {
            // Every attribute name is cast to String.
            arr[count] = (String) names.nextElement();
            count++;
        }

        return arr;
    }

    @Override
    public String getAttribute(String name) {
        Object o = session.getAttribute(name);

        return o != null ? o.toString() : null;
    }

    @Override
    public void setAttribute(String name, String value) {
        session.setAttribute(name, value);
    }
}
