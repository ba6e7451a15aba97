/*
 * Empty interface that GameSetup implements; it declares no methods.
 */
package api;

public interface GameConfig {
}
