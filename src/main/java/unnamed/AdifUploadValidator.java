/*
 * Checks a single uploaded ADIF record before it is accepted. parseUpload splits the text with
 * AdifParser and requires exactly one record, then hands it to validateRecord. validateRecord
 * checks the fields in a fixed order: printable characters, callsigns, start date and time, band,
 * mode, frequency against band, grids, signal reports, DXCC and an optional end time. Each problem
 * goes to SpotClient.raiseIo with a message naming the field.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AdifUploadValidator {
	// Bit n is set when n is a defined DXCC entity code.
	public static final BigInteger validDxccMask = new BigInteger(
			"7ffffea370d44555574555551515f5700cd6d96080413492492493feffbffffffffffffffffffffffffffffffffeffffffffdffffffef77fdffffffffffffffffff",
			16);

	public static CaseInsensitiveFields parseUpload(String adif) throws IOException {
		List<CaseInsensitiveFields> records = AdifParser.parseRecords(adif);
		// Zero records and two or more both fall through to the error; null is returned only if
		// raiseIo comes back.
		if (records.size() == 1) {
			validateRecord(records.get(0));
			return records.get(0);
		}
		SpotClient.raiseIo("Upload must contain exactly one ADIF record.");
		return null;
	}

	public static void validateRecord(CaseInsensitiveFields record) throws IOException {
		// Only characters 32 to 126 pass, so a tab (9) or an accented letter such as 233 in any
		// value rejects the record and names that field.
		for (Map.Entry<String, String> field : (Set<Map.Entry<String, String>>) record.values.entrySet()) {
			for (int i = 0; i < field.getValue().length(); i++) {
				char ch = field.getValue().charAt(i);
				if (ch < 32 || ch > 126) {
					SpotClient.raiseIo(CodeUtils.appendTwo(new StringBuilder("Upload "),
							field.getKey(), " contains a character unsupported by ADI."));
					return;
				}
			}
		}
		String call = BelletoUtils.normalizeUpper(record.getValueIgnoreCase("CALL"));
		if (!BelletoUtils.hasCallsignShape(call)) {
			SpotClient.raiseIo("Upload CALL is missing or invalid.");
			return;
		}
		String station = record.getValueIgnoreCase("STATION_CALLSIGN");
		if (station.isEmpty()) {
			station = record.getValueIgnoreCase("OPERATOR");
		}
		if (!BelletoUtils.hasCallsignShape(BelletoUtils.normalizeUpper(station))) {
			SpotClient.raiseIo("Upload STATION_CALLSIGN is missing or invalid.");
			return;
		}
		String date = record.getValueIgnoreCase("QSO_DATE");
		String time = record.getValueIgnoreCase("TIME_ON");
		// A four-digit TIME_ON such as 1230 is padded to 123000 before conversion, and a negative
		// timestamp from DateUtils counts as invalid.
		if (!date.matches("\\d{8}") || (!time.matches("\\d{4}") && !time.matches("\\d{6}"))
				|| DateUtils.resolveTimestamp(-1L, "", date,
						time.length() == 4 ? time.concat("00") : time) < 0L) {
			SpotClient.raiseIo("Upload QSO_DATE or TIME_ON is invalid.");
			return;
		}
		Band band = Band.fromName(record.getValueIgnoreCase("BAND"));
		if (band == null) {
			SpotClient.raiseIo("Upload BAND is missing or invalid.");
			return;
		}
		RadioMode mode = RadioMode.resolve(record.getValueIgnoreCase("MODE"), record.getValueIgnoreCase("SUBMODE"));
		if (mode == null) {
			SpotClient.raiseIo("Upload MODE is missing or invalid.");
			return;
		}
		double frequencyMhz;
		try {
			frequencyMhz = Double.parseDouble(record.getValueIgnoreCase("FREQ"));
		} catch (NumberFormatException exception) {
			SpotClient.raiseIoCause("Upload FREQ is missing or invalid.", exception);
			return;
		}
		// FREQ is in MHz and is rounded to whole hertz, e.g. 14.074 becomes 14074000. The upper
		// bound keeps that product within long range, and the band found from it must be the same
		// one named by BAND.
		if (!Double.isFinite(frequencyMhz) || frequencyMhz <= 0.0 || frequencyMhz > 9.223372036854775E12
				|| Band.fromFrequencyHz(Math.round(frequencyMhz * 1_000_000.0)) != band) {
			SpotClient.raiseIo("Upload FREQ does not match BAND.");
			return;
		}
		validateGrid(record.getValueIgnoreCase("GRIDSQUARE"), "GRIDSQUARE");
		validateGrid(record.getValueIgnoreCase("MY_GRIDSQUARE"), "MY_GRIDSQUARE");
		validateRst(record.getValueIgnoreCase("RST_SENT"), "RST_SENT", mode);
		validateRst(record.getValueIgnoreCase("RST_RCVD"), "RST_RCVD", mode);
		String dxcc = record.getValueIgnoreCase("DXCC");
		// The pattern admits only 0 or 1 to 999 without leading zeros, so parseInt cannot fail
		// here; the number is then used as a bit index into validDxccMask, and an empty DXCC is
		// skipped.
		if (!dxcc.isEmpty() && (!dxcc.matches("0|[1-9][0-9]{0,2}") || !validDxccMask.testBit(Integer.parseInt(dxcc)))) {
			SpotClient.raiseIo("Upload DXCC must be a defined ADIF entity code.");
			return;
		}
		String endDate = record.getValueIgnoreCase("QSO_DATE_OFF");
		String endTime = record.getValueIgnoreCase("TIME_OFF");
		// Both end fields may be empty; otherwise both must be well formed and the end must not be
		// earlier than the start, so giving only one of them fails.
		if (!(endDate.isEmpty() && endTime.isEmpty())
				&& (!endDate.matches("\\d{8}") || (!endTime.matches("\\d{4}") && !endTime.matches("\\d{6}"))
						|| DateUtils.resolveTimestamp(-1L, "", endDate, endTime.length() == 4
								? endTime.concat("00") : endTime) < DateUtils.resolveTimestamp(-1L, "", date,
						time.length() == 4 ? time.concat("00") : time))) {
			SpotClient.raiseIo("Upload QSO_DATE_OFF or TIME_OFF is invalid.");
		}
	}

	public static void validateGrid(String grid, String field) {
		if (!grid.isEmpty() && !ActivationUtils.isValidGridSquare(grid)) {
			SpotClient.raiseIo(CodeUtils.concatThree("Upload ", field, " is invalid."));
		}
	}

	/**
	 * Unlike grids, an empty report is not skipped here; whether it passes is left to
	 * mode.isValidReport.
	 */
	public static void validateRst(String report, String field, RadioMode mode) {
		if (!mode.isValidReport(report)) {
			SpotClient.raiseIo(CodeUtils.concatThree("Upload ", field, " is invalid."));
		}
	}
}
