# Runs on every inbound message for the work centre work order structure: stamps the source system.
if irData is not None:
    irData.setCurrentData("DESCRIPTION", "[WC] " + irData.getCurrentData("DESCRIPTION"))
