/*
 * Declares WeightRemoteDataSource as a class with no body or members.
 */
package com.renlavan.batchmanager.data.remote

class WeightRemoteDataSource
