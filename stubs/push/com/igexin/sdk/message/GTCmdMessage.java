// Stand-in for the push SDK's command result; the app reads nothing from it.
package com.igexin.sdk.message;

public final class GTCmdMessage {
}
