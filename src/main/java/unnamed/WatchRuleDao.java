package unnamed;

import android.database.SQLException;
import app.belleto.app.OperatorDataDatabase_Impl;

/**
 * The watch-rule tables of the operator database: the cooldown row per rule and callsign that
 * keeps one alert from being shown again too soon.
 */
public final class WatchRuleDao {
    public final OperatorDataDatabase_Impl db;
    public final DatabaseInsertAdapter cooldownInsert;
    public final OperatorUtils cooldownUpdate;

    public WatchRuleDao(OperatorDataDatabase_Impl db) {
        this.db = db;
        this.cooldownInsert = new DatabaseInsertAdapter(10);
        this.cooldownUpdate = new OperatorUtils(2);
    }

    /** Writes the cooldown, replacing the row of the same rule and callsign if there is one. */
    public final void saveCooldown(WatchRuleCooldown cooldown) {
        DatabaseExecutor.execute(this.db, false, true, element -> {
            Database connection = (Database) element;
            try {
                this.cooldownInsert.insert(connection, cooldown);
            } catch (SQLException e) {
                AppSupport.ignoreUniqueViolation(e);
                this.cooldownUpdate.update(connection, cooldown);
            }
            return null;
        });
    }

    /** Deletes the cooldowns last presented before thresholdMillis and returns how many went. */
    public final int pruneCooldowns(long thresholdMillis) {
        DatabaseJob task = new DatabaseJob(2, thresholdMillis);
        return ((Integer) DatabaseExecutor.execute(this.db, false, true, task)).intValue();
    }
}
