/*
 * Adds to Callback2 a single method that receives an Event.
 */
package unnamed;

public interface StateCallback extends Callback2 {
   void dispatch(Event event);
}
