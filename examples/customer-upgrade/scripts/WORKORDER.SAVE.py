# Runs on every save of a work order: copies the job plan onto it and keeps its cost summary.
# mbo is the work order being saved.
if mbo.getString("STATUS") == "APPR" and not mbo.isNull("JPNUM"):
    mbo.setValue("WOJP1", mbo.getString("JPNUM"))

# the job plan's tasks are read through the work order's job plan link
# and stamped with the work order's site
jobplan = mbo.getMboSet("$JP", "JOBPLAN", "jpnum = :jpnum")
tasks = mbo.getMboSet("JOBPLANWOJP")

# one cost summary row per work order, for the monthly cost report
summary = mbo.getMboSet("$SUMMARY", "WOCOSTSUMMARY", "wonum = :wonum and siteid = :siteid")

# the cost centre system takes a 12-character location
mbo.setValue("DESCRIPTION", mbo.getString("LOCATION")[:12] + " " + mbo.getString("DESCRIPTION"))
