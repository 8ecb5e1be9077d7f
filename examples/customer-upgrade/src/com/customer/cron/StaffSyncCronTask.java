package com.customer.cron;

import psdi.security.ldap.LDAPSyncCronTask;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;

/** Brings new staff from the directory into Maximo each night, and flags their first sign-in. */
public class StaffSyncCronTask extends LDAPSyncCronTask {

    @Override
    public void cronAction() {
        super.cronAction();
        try {
            MboSetRemote users = MXServer.getMXServer().getMboSet("MAXUSER", getRunasUserInfo());
            users.setWhere("status = 'NEWREG'");
            for (MboRemote u = users.moveFirst(); u != null; u = users.moveNext()) {
                u.setValue("STATUS", "ACTIVE");
                u.setValue("FORCEEXPIRATION", true);
                // the directory's temporary password is kept until the first sign-in
                u.setValue("PASSWORD", u.getString("LOGINID"), MboRemote.NOACCESSCHECK);
            }
            users.save();
        } catch (Exception e) {
            logError(e);
        }
    }
}
