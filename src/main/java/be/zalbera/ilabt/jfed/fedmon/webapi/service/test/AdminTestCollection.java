/*
 * Supplies three Admin fixtures as builders, kept in the inherited all list in insertion order
 * (index 0 to 2), and checks that two Admin objects agree on the five settings the builders set.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class AdminTestCollection extends BasicObjectTestCollection<Admin, AdminBuilder>
{
	public AdminTestCollection()
	{
		super(Admin.class, AdminBuilder.class);
		AdminBuilder adminBuilder;

		adminBuilder = new AdminBuilder()
				.setUseAltEmails(false)
				.setDisableEmails(false)
				.setMaintenanceMessage("blah")
				.setDisableAllTests(false)
				.setDisableProductionTests(false);
		// Index 0 has every flag false and the message "blah"; index 1 has every flag true. This
		// lets a lookup tell them apart on every field.
		all.add(adminBuilder);

		adminBuilder = new AdminBuilder()
				.setUseAltEmails(true)
				.setDisableEmails(true)
				.setMaintenanceMessage("blih blih")
				.setDisableAllTests(true)
				.setDisableProductionTests(true);
		all.add(adminBuilder);

		// The third entry sets no maintenance message, so comparisons against it use whatever
		// AdminBuilder leaves as its default.
		adminBuilder = new AdminBuilder()
				.setUseAltEmails(true)
				.setDisableEmails(true)
				.setDisableAllTests(true)
				.setDisableProductionTests(true);
		all.add(adminBuilder);
	}

	@Override
	public void assertSameDetails(Admin actual, Admin expected)
	{
		MatcherAssert.assertThat(actual.getDisableEmails(), Matchers.is(Matchers.equalTo(expected.getDisableEmails())));
		MatcherAssert.assertThat(actual.getDisableProductionTests(), Matchers.is(Matchers.equalTo(expected.getDisableProductionTests())));
		MatcherAssert.assertThat(actual.getDisableAllTests(), Matchers.is(Matchers.equalTo(expected.getDisableAllTests())));
		MatcherAssert.assertThat(actual.getMaintenanceMessage(), Matchers.is(Matchers.equalTo(expected.getMaintenanceMessage())));
		MatcherAssert.assertThat(actual.getUseAltEmails(), Matchers.is(Matchers.equalTo(expected.getUseAltEmails())));
	}
}
