/*
 * Empty interface that MainActivity implements; it declares no methods.
 */
package api;

public interface GameHost {
}
