package unnamed;

/**
 * The HTTP layer's entry in the listener registry.
 */
final class RegistryStub {
}
