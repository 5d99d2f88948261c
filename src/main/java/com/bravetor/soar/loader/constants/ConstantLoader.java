/*
 * Gathers constants by name and keeps the first definition of each; a later definition is
 * reported, with both locations, through the context's error handler. The LinkedHashMap keeps
 * first-definition order, which getConstants returns.
 */
package com.bravetor.soar.loader.constants;

import java.util.LinkedHashMap;
import java.util.Map;

import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.constant.Constant;

/**
 * The constants of the run's {@code *.constants.list} files. The first definition of a name wins; another one is
 * reported (error 60).
 */
public class ConstantLoader {
	private final LoaderContext context;
	private final Map<String, Constant> constants = new LinkedHashMap<>();

	public ConstantLoader(LoaderContext context) {
		this.context = context;
	}

	public void addConstant(String name, String value, String location) {
		Constant first = constants.get(name);
		if (first != null) {
			// The duplicate is dropped after the report, so the first value stays in force.
			context.getErrorHandler().report(new LoaderError().duplicateConstant(name, first.source, location));
			return;
		}
		constants.put(name, new Constant(name, value, location));
	}

	public Constant[] getConstants() {
		return constants.values().toArray(new Constant[constants.size()]);
	}

	@SOAR2R.lang.annotation.Nullable
	public Constant get(char[] key) {
		// Lookup is by exact name: the char[] key becomes a String, and an unknown name gives
		// null.
		return constants.get(new String(key));
	}
}
