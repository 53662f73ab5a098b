// Stand-in for the SQL engine's StargateContext: the engine's session, only handed through to scans here.
package io.zennenex.stargate

class StargateContext
