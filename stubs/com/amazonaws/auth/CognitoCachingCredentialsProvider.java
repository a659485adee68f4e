/*
 * Stand-in for the Cognito sign-in service's credentials provider (a sign-in service can't be had
 * here). It takes the place of the SDK class of the same name and signs nobody in: it hands out
 * anonymous credentials, so the S3 client sends unsigned requests to the endpoint the app's
 * settings give it.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

	public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
	}

	@Override
	public AWSCredentials getCredentials() {
		return new AnonymousAWSCredentials();
	}

	@Override
	public void refresh() {
	}
}
