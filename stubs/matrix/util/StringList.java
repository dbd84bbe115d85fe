// Stand-in for the host server's kernel API: a plain list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
