# Runs on every save of a work order: a priority is required once the work order is approved.
if mbo.getString("STATUS") == "APPR" and mbo.isNull("WOPRIORITY"):
    service.error("workorder", "priorityrequired")
