/*
 * Holds the criteria for selecting test instances (version, instance and definition names,
 * instance ids, testbed names, URNs, categories and GENI names, plus an optional disabled flag)
 * and turns them into query parameters or local checks. Constructors fill each list from lists, a
 * single id or comma-separated argument strings, and an empty list means that criterion does not
 * restrict anything. The has...Filter checks test for a non-empty list, the ...AsArg getters join
 * a list back into a comma-separated string, and addToUriParameters combines both to add only the
 * criteria in use. matchesVersion applies the version criterion locally.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.utils.URIBuilder;

/**
 * Helper class for codes that need to filter test instances based on CLI arguments.
 */
public class TestInstanceFilter implements FedmonWebApiClient.FedmonFilter<Integer, be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance> {
	
	/**
	 * Every constructor sets each list field to a non-null list, so the has...Filter checks can
	 * call isEmpty without a null check.
	 */
	private final List<String> versionNames;
	private final List<String> testInstanceNames;
	private final List<String> testDefinitionNames;
	private final List<Integer> testInstanceIds;
	private final List<String> testbedNames;
	private final List<String> testbedUrns;
	private final List<String> testbedCategories;
	private final List<String> testbedGeniNames;
	/**
	 * Empty means no disabled filter; the constructors that take it replace a null argument with
	 * Optional.empty().
	 */
	private final Optional<Boolean> disabled;

	/**
	 * Lists are shared with orig, not copied, so a change to a mutable list given to orig also
	 * shows in this filter.
	 */
	public TestInstanceFilter(TestInstanceFilter orig) {
		this.versionNames = orig.versionNames;
		this.testInstanceNames = orig.testInstanceNames;
		this.testDefinitionNames = orig.testDefinitionNames;
		this.testInstanceIds = orig.testInstanceIds;
		this.testbedNames = orig.testbedNames;
		this.testbedCategories = orig.testbedCategories;
		this.testbedGeniNames = orig.testbedGeniNames;
		this.testbedUrns = orig.testbedUrns;
		this.disabled = orig.disabled;
	}

	/**
	 * Arrays.asList gives a fixed-size list of one id, so add or remove on the returned getter
	 * value throws.
	 */
	public TestInstanceFilter(int testInstanceId) {
		this.versionNames = Collections.emptyList();
		this.testInstanceNames = Collections.emptyList();
		this.testDefinitionNames = Collections.emptyList();
		this.testInstanceIds = Arrays.asList(testInstanceId);
		this.testbedNames = Collections.emptyList();
		this.testbedCategories = Collections.emptyList();
		this.testbedGeniNames = Collections.emptyList();
		this.testbedUrns = Collections.emptyList();
		this.disabled = Optional.empty();
	}

	/**
	 * Copies the ids, so later changes to the caller's list do not change this filter; a null list
	 * throws NullPointerException from the ArrayList constructor.
	 */
	public TestInstanceFilter(List<Integer> testInstanceIds) {
		this.versionNames = Collections.emptyList();
		this.testInstanceNames = Collections.emptyList();
		this.testDefinitionNames = Collections.emptyList();
		this.testInstanceIds = new ArrayList<>(testInstanceIds);
		this.testbedNames = Collections.emptyList();
		this.testbedCategories = Collections.emptyList();
		this.testbedGeniNames = Collections.emptyList();
		this.testbedUrns = Collections.emptyList();
		this.disabled = Optional.empty();
	}
	
	/**
	 * Null lists become empty lists, but non-null lists are kept by reference. The parameter order
	 * (category, GENI name, name, URNs) differs from the field order, so callers must follow the
	 * signature.
	 */
	public TestInstanceFilter(List<String> versionName, List<String> testInstanceName, List<String> testDefinitionName, List<Integer> testInstanceId, List<String> testbedCategory, List<String> testbedGeniName, List<String> testbedName, List<String> testbedUrns, Optional<Boolean> disabled) {
		this.versionNames = emptyListIfNull(versionName);
		this.testInstanceNames = emptyListIfNull(testInstanceName);
		this.testDefinitionNames = emptyListIfNull(testDefinitionName);
		this.testInstanceIds = emptyListIfNull(testInstanceId);
		this.testbedNames = emptyListIfNull(testbedName);
		this.testbedCategories = emptyListIfNull(testbedCategory);
		this.testbedGeniNames = emptyListIfNull(testbedGeniName);
		this.testbedUrns = emptyListIfNull(testbedUrns);
		this.disabled = disabled==null?Optional.empty():disabled;
	}

	/**
	 * Each argument is split on commas, with null or "" giving an empty list; an id string with a
	 * non-integer part throws RuntimeException from parseColonArgToIntList.
	 */
	public TestInstanceFilter(String versionNameArgString, String testInstanceNameArgString,
			String testDefinitionNameArgString, String testInstanceIdArgString,
			String testbedCategoryArgString, String testbedGeniNameArgString, String testbedNameArgString,
			String testbedUrnsArgString, Optional<Boolean> disabled) {
		this.versionNames = parseColonArgToList(versionNameArgString);
		this.testInstanceNames = parseColonArgToList(testInstanceNameArgString);
		this.testDefinitionNames = parseColonArgToList(testDefinitionNameArgString);
		this.testInstanceIds = parseColonArgToIntList(testInstanceIdArgString);
		this.testbedNames = parseColonArgToList(testbedNameArgString);
		this.testbedCategories = parseColonArgToList(testbedCategoryArgString);
		this.testbedGeniNames = parseColonArgToList(testbedGeniNameArgString);
		this.testbedUrns = parseColonArgToList(testbedUrnsArgString);
		this.disabled = disabled==null?Optional.empty():disabled;
	}

	public List<String> getVersionNames() {
		return versionNames;
	}
	
	public List<String> getTestInstanceNames() {
		return testInstanceNames;
	}

	public List<String> getTestDefinitionNames() {
		return testDefinitionNames;
	}

	public List<Integer> getTestInstanceIds() {
		return testInstanceIds;
	}

	public List<String> getTestbedNames() {
		return testbedNames;
	}

	public List<String> getTestbedCategories() {
		return testbedCategories;
	}
	
	public List<String> getTestbedGeniNames() {
		return testbedGeniNames;
	}

	public Optional<Boolean> getDisabled() {
		return disabled;
	}

	public String getVersionNamesAsArg() {
		return asArg(versionNames);
	}
	
	public String getTestInstanceNamesAsArg() {
		return asArg(testInstanceNames);
	}

	public String getTestDefinitionNamesAsArg() {
		return asArg(testDefinitionNames);
	}

	public String getTestInstanceIdsAsArg() {
		return asArg(testInstanceIds);
	}

	public String getTestbedNamesAsArg() {
		return asArg(testbedNames);
	}
	
	public String getTestbedUrnsAsArg() {
		return asArg(testbedUrns);
	}

	public String getTestbedCategoriesAsArg() {
		return asArg(testbedCategories);
	}
	
	public String getTestbedGeniNamesAsArg() {
		return asArg(testbedGeniNames);
	}
	
	
	public boolean hasVersionNameFilter() {
		return !versionNames.isEmpty();
	}

	public boolean hasTestInstanceNameFilter() {
		return !testInstanceNames.isEmpty();
	}

	public boolean hasTestDefinitionNameFilter() {
		return !testDefinitionNames.isEmpty();
	}

	public boolean hasTestInstanceIdFilter() {
		return !testInstanceIds.isEmpty();
	}

	public boolean hasTestbedNameFilter() {
		return !testbedNames.isEmpty();
	}

	public boolean hasTestbedUrnFilter() {
		return !testbedUrns.isEmpty();
	}

	public boolean hasTestbedCategoriesFilter() {
		return !testbedCategories.isEmpty();
	}

	public boolean hasTestbedGeniNamesFilter() {
		return !testbedGeniNames.isEmpty();
	}
	
	/**
	 * True when disabled holds a value, whether true or false; only then does addToUriParameters
	 * send it.
	 */
	public boolean hasDisabledFilter() {
		return disabled!=null && disabled.isPresent();
	}

	private static <T> List<T> emptyListIfNull(List<T> o) {
		if (o==null)
			return Collections.emptyList();
		else
			return o;
	}
	
	/**
	 * Converts a comma separated list of strings to a java List.
	 * Or returns empty list
	 */
	public static List<String> parseColonArgToList(String arg) {
		// Parts are not trimmed, so "a, b" gives "a" and " b". String.split drops trailing empty
		// parts, so "a,b," gives [a, b], while "a,,b" keeps an empty middle element. The result is
		// fixed-size.
		if (arg==null || arg.isEmpty())
			return Collections.emptyList();

		String[] parts = arg.split(",");

		return Arrays.asList(parts);
	}
	
	/**
	 * Converts a comma separated list of integers to a java List.
	 * Or returns empty list
	 */
	public static List<Integer> parseColonArgToIntList(String arg) {
		// Example: "1,2," gives [1, 2] because trailing empty parts are dropped, but ",1" yields
		// "" first and "1, 2" yields " 2"; both fail parseInt and are rethrown as RuntimeException
		// naming the whole argument and the bad part.
		if (arg==null || arg.isEmpty())
			return Collections.emptyList();

		String[] parts = arg.split(",");

		List<Integer> res = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			try {
				int curNr = Integer.parseInt(parts[i]);
				res.add(curNr);
			} catch (NumberFormatException e) {
				throw new RuntimeException("Argument \"" + arg + "\" contains a value \"" + parts[i] + "\" which is not a valid integer.", e);
			}
		}
		return res;
	}

	/**
	 * Converts a list of strings to a java List with same order.
	 * throws NumberFormatException if problem with the conversion of string to integers
	 */
	public static List<Integer> stringsToIntegers(List<String> ids) throws NumberFormatException {
		// Unlike parseColonArgToIntList, a bad entry's NumberFormatException propagates unwrapped,
		// and the first bad entry stops the conversion.
		if (ids==null || ids.isEmpty())
			return Collections.emptyList();
		
		List<Integer> res = new ArrayList<>();
		
		for (String s: ids)
			res.add(Integer.parseInt(s));
		
		return res;
	}
	
	/**
	 * Generate a comma separated list from a java List
	 * Or returns null if input is null or empty
	 */
	private static String asArg(List<?> l) {
		// Returns null rather than "" for no values; addToUriParameters only calls the ...AsArg
		// getters after the matching has...Filter check, so it never adds a null value.
		if (l == null || l.isEmpty())
			return null;
		
		// Each element is turned into text with string concatenation, so ids [3, 7] give "3,7".
		String res = "";
		for (int i = 0; i < l.size(); i++) {
			if (i > 0)
				res += ",";
			res = res + l.get(i)+"";
		}
		return res;
	}

	@Override
	public Class<Integer> getIdClass() {
		return Integer.class;
	}

	@Override
	public Class<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance> getObjectClass() {
		return be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance.class;
	}

	/**
	 * Each criterion in use becomes a single parameter holding its comma-joined values, e.g. ids
	 * [3, 7] add testinstanceid with value "3,7". Criteria with empty lists add nothing, and the
	 * disabled flag is sent as "true" or "false".
	 */
	public URIBuilder addToUriParameters(URIBuilder builder) {
		if (hasVersionNameFilter())
			builder = builder.addParameter("testversionname", getVersionNamesAsArg());
		if (hasTestInstanceIdFilter())
			builder = builder.addParameter("testinstanceid", getTestInstanceIdsAsArg());
		if (hasTestInstanceNameFilter())
			builder = builder.addParameter("testname", getTestInstanceNamesAsArg());
		if (hasTestDefinitionNameFilter())
			builder = builder.addParameter("testdefinitionname", getTestDefinitionNamesAsArg());
		if (hasTestbedNameFilter())
			builder = builder.addParameter("testbed", getTestbedNamesAsArg());
		if (hasTestbedGeniNamesFilter())
			builder = builder.addParameter("geni_testbed", getTestbedGeniNamesAsArg());
		if (hasTestbedCategoriesFilter())
			builder = builder.addParameter("testbedcategory", getTestbedCategoriesAsArg());
		if (hasTestbedUrnFilter())
			builder = builder.addParameter("testbed_urn", getTestbedUrnsAsArg());
		if (hasDisabledFilter())
			builder = builder.addParameter("disabled", getDisabled().get()+"");
		return builder;
	}
	
	/**
	 * Gives a boolean to indicate if given test version name matches filter or not.
	 * Will return true if there are no filters defined.
	 * if a filter is defined it must match exactly ignoring case.
	 *
	 * @param testVersionName the test version name to check
	 * @return true if filter allows this version
	 */
	public boolean matchesVersion(String testVersionName) {
		// An empty version list accepts every name. Otherwise the first case-insensitive match
		// wins: with versionNames [Stable], "stable" returns true and "beta" returns false. A null
		// testVersionName with a non-empty list throws NullPointerException.
		if (versionNames.isEmpty())
			return true;
		for (String versionName: versionNames) {
			if (testVersionName.equalsIgnoreCase(versionName))
				return true;
		}
		return false;
	}
	
}
