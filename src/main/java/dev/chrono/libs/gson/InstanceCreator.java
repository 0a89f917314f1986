package dev.chrono.libs.gson;

import java.lang.reflect.Type;

/**
 * An instance creator for a type that cannot be invoked using a no-args constructor. This could
 * apply, for example, to the following classes:
 *
 * <ul>
 *   <li>Anonymous classes
 *   <li>Inner classes
 *   <li>Local classes
 *   <li>Classes that do not provide a no-args constructor
 * </ul>
 *
 * <p>Let us consider the following class definition for the purpose of illustration:
 *
 * <pre>
 * class Foo {
 *   private final transient Bar bar;
 *     Foo(Bar bar) {
 *       this.bar = bar;
 *     }
 * }
 * </pre>
 *
 * You will need to write an instance creator that will instantiate the above type because it
 * does not provide a no-args constructor.
 *
 * <p>You should write your instance creator as shown below:
 *
 * <pre>
 * public class FooInstanceCreator implements InstanceCreator&lt;Foo&gt;{
 *   public Foo createInstance(Type type) {
 *     return new Foo(new Bar());
 *   }
 * }
 * </pre>
 */
public interface InstanceCreator<T> {
  /**
   * Returns an instance for the given type, whose fields deserialization may then overwrite from
   * JSON. The type can be a parameterized form of T, so one creator can serve several generic
   * variants.
   */
  T createInstance(Type type);
}
