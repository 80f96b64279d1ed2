// Stand-in for the ad library's splash ad load error (the stand-in's loads never fail).
package ads

class AdLoadError
