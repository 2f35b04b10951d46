package com.dorridor.iam.device

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * The providers of the four [IamWidget.Kind]s. The app pushes every state; the host asks
 * here only when it places, resizes or refreshes one. The first placed and the last removed
 * redraw all, so the light alarm is armed or cancelled.
 */
open class IamKindWidgetProvider(private val kind: IamWidget.Kind) : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        IamWidget.draw(context, manager, kind, ids)

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) =
        IamWidget.draw(context, manager, kind, intArrayOf(id))

    override fun onEnabled(context: Context) = IamWidget.redrawAll(context)

    override fun onDisabled(context: Context) = IamWidget.redrawAll(context)
}

class IamSmallWidgetProvider : IamKindWidgetProvider(IamWidget.Kind.SMALL)

class IamNowWidgetProvider : IamKindWidgetProvider(IamWidget.Kind.NOW)

/** The row. */
class IamWidgetProvider : IamKindWidgetProvider(IamWidget.Kind.ROW)

class IamSayWidgetProvider : IamKindWidgetProvider(IamWidget.Kind.SAY)
