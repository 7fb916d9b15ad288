/*
 * Passes a loaded track's info to the owner, together with the item this callback was created for.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259619LoadCallbackImpl implements AudioLoader.LoadCallback  {
        final Audio259619 outer;
		private final AudioItem item;

		Audio259619LoadCallbackImpl(Audio259619 owner, AudioItem item) {
			outer = owner;
			this.item = item;
		}
		
		@Override
		public void onLoaded(TrackInfo2 info) {
			outer.showTrackInfo(item, info);
		}

		@Override
		public void onError(String html, int descrId) {
			// There is no default branch: codes other than -3 and -1 leave lastBadHtml unchanged.
			switch(descrId) {
				case -3:
				case -1:
					outer.lastBadHtml = html;
					break;
			}
			
		}
};
