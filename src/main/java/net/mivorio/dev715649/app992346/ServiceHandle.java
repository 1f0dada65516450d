package net.mivorio.dev715649.app992346;

/**
 * A screen's handle on a bound service. The screens only keep and drop it; the service itself is
 * reached through its ServiceBinder.
 */
final class ServiceHandle {
}
