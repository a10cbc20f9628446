/*
 * Contract for adding seeded test QSO transactions to a station book.
 */
package app.belleto.app;

interface DebugTestGateway {
    void seedQsoTransactions(StationBook stations,
                             int targetNewQsos,
                             DigitalMode mode,
                             RadioBand band,
                             long baseTime);
}
