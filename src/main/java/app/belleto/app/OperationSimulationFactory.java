/*
 * Builds the operation simulator controller behind the OperationSimulationGateway interface,
 * passing the host, intent action, extra keys and artifact filename through unchanged.
 */
package app.belleto.app;

import app.belleto.app.debug.OperationSimulationGateway;

final class OperationSimulationFactory {
    private OperationSimulationFactory() { }

    static OperationSimulationGateway create(OperationSimulationGateway.Host host,
                                             String action,
                                             String requestExtra,
                                             String headlessExtra,
                                             String artifactFilename) {
        return new OperationSimulatorController(host, action, requestExtra,
                headlessExtra, artifactFilename);
    }
}
