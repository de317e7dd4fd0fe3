package com.obnerel.zenrilio.voip;

import org.json.JSONObject;

/// <summary>
/// Audio controller delegate.
/// </summary>
public interface AudioControllerDelegate {
	/// <summary>
	/// Raises the status changed event.
	/// </summary>
	/// <param name="status">Status.</param>
	/// <param name="conf">Conf.</param>
	public void onStatusChanged(String status, JSONObject conf);
}
