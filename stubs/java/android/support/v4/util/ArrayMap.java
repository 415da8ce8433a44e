// Stand-in for the support library's ArrayMap, for the animator library the build leaves
// un-jetified (viewpropertyobjectanimator is also copied as a main AAR, so its jetified copy is
// skipped). It is the androidx class under the old name.
package android.support.v4.util;

public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {
}
