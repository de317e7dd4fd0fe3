package com.obnerel.zenrilio.voip;

import android.annotation.SuppressLint;
import android.telecom.Connection;

/// <summary>
/// Voip connection handed to the telecom framework by VoipConnectionService.
/// </summary>
@SuppressLint("NewApi")
public class VoipConnection extends Connection {
}
