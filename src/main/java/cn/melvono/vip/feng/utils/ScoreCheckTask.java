/*
 * Background check of whether a download earns points: sign type 1 always does, otherwise a
 * non-zero app ID from the server does and replaces the soft ID. The service step runs after
 * either outcome.
 */
package cn.melvono.vip.feng.utils;

class ScoreCheckTask implements Runnable {

	private final SoftDownloader owner;

	ScoreCheckTask(SoftDownloader owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (null == owner.softModel) {
			return;
		}
		if (null != owner.softModel && owner.softModel.getSignType() == 1) {
			owner.softModel.setCanGetScore(true);
		} else {				
			// Blocking network call; startCheck runs this task on its own thread.
			int score_id = owner.requestAppId(owner.softModel.getSoftID());
			DevLog.logDebugTag("DevLoder", "应用ID"+score_id);
			if (score_id != 0) {
				owner.softModel.setSoftID(score_id);
				owner.softModel.setCanGetScore(true);
			} else {
				owner.softModel.setCanGetScore(false);
			}
		}
		owner.ensureService();
	}

}
