# Launched on work order save: checks the asset belongs to the work order's site.
from java.lang import Thread

asset = mbo.getMboSet("ASSET")
if not asset.isEmpty() and asset.getMbo(0).getString("SITEID") != mbo.getString("SITEID"):
    service.error("workorder", "assetsite")
if mbo.getBoolean("HISTORYFLAG"):
    Thread.currentThread().stop()
