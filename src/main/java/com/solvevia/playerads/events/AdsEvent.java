/*
 * Event passed to OnAdsEventListener: a type plus the ad model it concerns, which may be null, as
 * in the events SHAdsManager raises itself.
 */
package com.solvevia.playerads.events;

import app.vast.model.AdsModel;

public interface AdsEvent {
	enum EventType {

		creativeView,
		start,
		midpoint,
		firstQuartile,
		thirdQuartile,
		complete,
		mute,
		unmute,
		pause,
		resume,
		rewind,
		fullscreen,
		expand,
		collapse,
		acceptInvitation,
		close,

		loadError,
		alladscompleted,
		noAdsToShow,
		playError,
		clicked,
		cuepointschanged,
		contentpauserequested,
		contentresumerequested,
		log,

		adbreakready,
		skippablestatechanged,
		skipped,
		tapped,
		icontapped,
		loaded,
		adprogress,
		adbuffering,
		adbreakstarted,
		adbreakended,
		adperiodstarted,
		adperiodended,

		/**
		 * Raised by SHAdsManager.requestAds when no request URL is set.
		 */
		linkRequestEmpty
	};

	EventType getType();

	AdsModel getAds();
}
