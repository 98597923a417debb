/*
 * Lists the print service's connection states, which the status line and the tests read.
 */
package unnamed

enum class ServiceStatus { STOPPED, CONNECTING, RECONNECTING, CONNECTED }
