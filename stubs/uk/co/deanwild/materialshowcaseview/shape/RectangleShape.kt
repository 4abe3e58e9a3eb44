// Stand-in for MaterialShowcaseView's rectangle highlight (see MaterialShowcaseView.kt).
package uk.co.deanwild.materialshowcaseview.shape

class RectangleShape(val width: Int, val height: Int)
