-- Empties every table of the web API schema (migrations.xml) before fill_tables.sql; ids start again at 1.
TRUNCATE admin, frequency, sfa_user, organisation, proxy, testbed, testbed_category, testbed_category_mapping, federation,
    testbed_federation_mapping, server, service, serverglimpse, testdefinition, testinstance, result, task, log, graph, configset,
    userurn_configset_map, jfed_user_stats, resourceclass, resource, resource_mapping, results, subresults, parameterinstances
    RESTART IDENTITY CASCADE;
