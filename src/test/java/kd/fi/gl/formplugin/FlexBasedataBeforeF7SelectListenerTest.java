/*
 * Checks what the dimension-value picker of the assgrp form offers for an account. For account
 * 1200 it offers the bank accounts of org 10 and its business orgs; for account 1100 it offers
 * detail customers and org 10's projects.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Client;

class FlexBasedataBeforeF7SelectListenerTest {

    /** What the value picker of a row (a dimension of the account) offers. */
    private static List<String> offered(Client c, int row) {
        // Output printed before the command is skipped, and from + 1 also skips the command's
        // first new line, so only the offered values remain.
        int from = c.output().size();
        c.run("f7 value " + row);
        return c.output().subList(from + 1, c.output().size()).stream().collect(Collectors.toList());
    }

    @Test
    void aBankAccountDimensionKeepsToTheAccountsOfTheOrgAndItsBusinessOrgs() {
        Client c = new Client(AssgrpDefValEditTest.DATA);
        c.run("open gl_finalprocess_assgrp accountId=1200 orgId=10 bookstypeId=1");
        assertEquals(List.of("[f7] 95 BK1 Alpha current", "[f7] 96 BK2 Retail current"), offered(c, 0));
    }

    @Test
    void theDetailCustomersAndTheOrgsProjectsOfTheAccountsCheckItems() {
        Client c = new Client(AssgrpDefValEditTest.DATA);
        c.run("open gl_finalprocess_assgrp accountId=1100 orgId=10 bookstypeId=1");
        assertEquals(List.of("[f7] 71 CU1 Delta"), offered(c, 0));
        assertEquals(List.of("[f7] 81 P1 Bridge"), offered(c, 1));
        // The customer picker keeps status C leaf customers created by org 10, org 0 or no org.
        assertTrue(c.output().contains("[f7] bd_customer where [status = C, isleaf = 1, createorg in (10, 0) or createorg is null]"),
                c.output().toString());
    }
}
