/*
 * Holds a pattern, a filter and a strict flag, with field types that depend on the constructor.
 * They can be a compiled regex with a predicate for checking reference lists, label strings, a
 * radio model name with a USB port for PTT checks, or a helper with a store. Each method casts the
 * fields to the types it expects, so it only works on an instance built by the matching
 * constructor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommandMatcher {
	public final Object pattern;

	public final Object filter;

	public boolean strict;

	public CommandMatcher(String reference, String limitText, boolean required) {
		// Blank inputs are replaced by display fallbacks; other inputs are stored trimmed.
		pattern = reference.trim().isEmpty() ? "CQ message not configured" : reference.trim();
		filter = limitText.trim().isEmpty() ? "Max —" : limitText.trim();
		strict = required;
	}

	/**
	 * Parses the text into references and copies them into an unmodifiable list. A null token
	 * throws NullPointerException.
	 */
	public static List splitList(String references) {
		List split = CodeUtils.parseCallsigns(references);
		ArrayList tokens = new ArrayList(split.size());
		int index = 0;
		while (index < split.size()) {
			Object token = split.get(index);
			Objects.requireNonNull(token);
			tokens.add(token);
			index += 1;
		}

		return Collections.unmodifiableList(tokens);
	}

	public boolean matchesAll(String input) {
		List refs = splitList(input);
		// Empty input fails. Without strict, exactly one reference is accepted, so two tokens with
		// strict false return false.
		if (refs.isEmpty() || !strict && refs.size() != 1) {
			return false;
		}

		for (String token : (List<String>) refs) {
			Pattern pat = (Pattern) pattern;
			Matcher matcher = pat.matcher(token);
			// Every token must fully match the regex (matches, not find) and pass the predicate.
			// The first failing token returns false.
			if (!matcher.matches() || !((Predicate) filter).test(token)) {
				return false;
			}
		}

		return true;
	}

	public void warnNoRtsPtt() {
		if (hasRtsPtt()) {
			return;
		}

		SpotClient.raiseIo(((String) pattern)
				.concat(" has no documented CI-V PTT command and the selected USB serial transport does not provide CP210x RTS PTT."));
	}

	/**
	 * RTS PTT is available only with a non-null port whose cp210x flag is set.
	 */
	public boolean hasRtsPtt() {
		UsbCatPort filter = (UsbCatPort) this.filter;
		return filter != null && filter.cp210x;
	}

	/**
	 * RTS PTT is used only when the port supports it and strict was set.
	 */
	public boolean usesRtsPtt() {
		return hasRtsPtt() && strict;
	}

	public CommandMatcher(UsbCatPort input) {
		pattern = "IC-718";
		filter = input;
	}

	public CommandMatcher(RadioStartupHelper helper, LocalCacheStore store) {
		filter = helper;
		pattern = store;
	}

	public CommandMatcher(String reference, boolean required, FilterPredicate predicate) {
		// An empty reference is refused before Pattern.compile runs.
		if (reference.isEmpty()) {
			RemoteDataLoader.throwIllegalMessage("Reference pattern is required");
			throw null;
		}

		pattern = Pattern.compile(reference);
		strict = required;
		// A null predicate is replaced by a FilterPredicate built with 4.
		filter = predicate == null ? new FilterPredicate(4) : predicate;
	}
}
