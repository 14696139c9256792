// Stand-in for the R8-renamed kotlin.enums.EnumEntries.
package r2;

import java.util.List;

public interface a_2 extends List {
}
