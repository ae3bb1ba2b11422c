package app.coroutines.threadcontext

// A marker value, told apart from any state by identity.
class ThreadSymbol(@JvmField val symbol: String)
