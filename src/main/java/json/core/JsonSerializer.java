package json.core;

import java.lang.reflect.Type;

/**
 * Implementations return the tree for src. typeOfSrc keeps the generic arguments that src's
 * runtime class loses.
 */
public interface JsonSerializer<T> {

  /**
   *
   * Gson invokes this call-back method during serialization when it encounters a field of the
   * specified type.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
