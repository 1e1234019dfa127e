package com.ixderio.javassist.scopedpool;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A Map implementation that supports garbage collection of its
    values by wrapping those values in a SoftReference.
    <P>
    This class does not require cleanup, but some below-normal
    performance may be seen if you do not attempt to touch the
    map from time to time. Invoking size() or any other Map method
    will be sufficient to keep the map "clean".
*/
@SuppressWarnings("all")
public class SoftValueHashMap extends AbstractMap
    implements Map {
  /** The internal HashMap that will hold the SoftReference. */
  private Map hash;

  /**
   * Registered with the map's queue so that a collected value leads processQueue to drop its
   * entry.
   */
  private static class SoftValueRef extends SoftReference {
    /** we need to keep a hard reference to the key object, otherwise
        the key's hashCode cannot be calculated
    */
    public Object key;

    private SoftValueRef(Object key, Object val, ReferenceQueue q) {
      super(val, q);
      this.key = key;
    }

    /**
     * A null value is stored as a null reference, so get() returns null and containsKey() returns
     * true for that key.
     */
    private static SoftValueRef create(Object key, Object val, ReferenceQueue q) {
      if (val == null) {
        return null;
      } else {
        return new SoftValueRef(key, val, q);
      }
    }
  }

  /** returns the entries of the internal map, whose values are the
      SoftValueRef wrappers
  */
  @SuppressWarnings("unchecked")
public Set entrySet() {
    // The returned entries expose the SoftValueRef wrappers, not the caller's values.
    processQueue(); // throw out garbage collected values first
    return hash.entrySet();
  }

  private ReferenceQueue queue = new ReferenceQueue();

  private void processQueue() {
    SoftValueRef ref = null;
    while ((ref = (SoftValueRef) queue.poll()) != null) {
      // The key may have been re-put since this reference was queued; removing only on identity
      // keeps the newer entry.
      if (ref == (SoftValueRef) hash.get(ref.key)) {
        // only remove if it is the *exact* same SoftValueRef
        hash.remove(ref.key);
      }
    }
  }

  /** standard constructor */
  public SoftValueHashMap(int initialCapacity, float loadFactor) {
    hash = new HashMap(initialCapacity, loadFactor);
  }

  /** standard constructor */
  public SoftValueHashMap(int initialCapacity) {
    hash = new HashMap(initialCapacity);
  }

  /** standard constructor */
  public SoftValueHashMap() {
    hash = new HashMap();
  }

  /** special constructor that copies the input map, which may actually
      be bigger than the normal default size
  */
  public SoftValueHashMap(Map t) {
    // Twice the source size, at least 11, so copying avoids rehashing; an empty source gives
    // capacity 11.
    this(Math.max(2*t.size(), 11), 0.75F);
    putAll(t);
  }

  /** returns the size after processing the queue to
      drop any stale entries
  */
  public int size() {
    processQueue(); // throw out garbage collected values
    // Can still count an entry whose value was collected but not yet queued.
    return hash.size();
  }

  /**
   * checks whether the map is empty or not.
   */
  public boolean isEmpty() {
    processQueue(); // throw out garbage collected values
    return hash.isEmpty();
  }

  /** check if the key is in the map or not.
      @param key the key to be found if it is in the map or not.
  */
  public boolean containsKey(Object key) {
    processQueue(); // throw out garbage collected values
    return hash.containsKey(key);
  }

  /** standard get() method to retrieve a value from the map.
      @param key the key used to lookup what to get from the map
  */
  public Object get(Object key) {
    processQueue(); // throw out garbage collected values
    // Null means absent, stored as null, or already collected; callers cannot tell these apart.
    Object result = null;

    // We get the SoftReference represented by that key
    SoftReference softRef = (SoftReference) hash.get(key);
    if (softRef != null) {
      // From the SoftReference we get the value, which can be
      // null if it was garbage collected
      result = softRef.get();
    }
    return result;
  }

  /** standard put() method to add an object to the map with the
      supplied key.
      @param key the key used to lookup the value to be put in the map.
      @param value the value to be put in the map.
  */
  public Object put(Object key, Object value) {
    processQueue(); // throw out garbage collected values first
    // Rebuilding the wrapper ties the stored key to the reference that processQueue later checks.
    Object result =  hash.put(key, SoftValueRef.create(key,value,queue));
    if (result != null) {
      // Returns null if the previous value was already collected.
      result = (((SoftReference) result).get());
    }
    return result;
  }

  /** Standard remove() method to remove a value from the map.
      @param key the key used to lookup the value to be removed.
  */
  public Object remove(Object key) {
    processQueue(); // throw out garbage collected values first
    Object result = hash.remove(key);
    if (result != null) {
      // Returns null if the removed value was already collected.
      result = (((SoftReference) result).get());
    }
    return result;
  }

  /** Standard clear() method to remove all values from the map. */
  public void clear() {
    processQueue(); // throw out garbage collected values
    hash.clear();
  }
}
