/*
 * Builds the navigation actions that lead from the main screen to the post, help, settings,
 * service and service info screens.
 */
package com.lanmedex.house.ui.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lanmedex.house.R

/** The actions of MainFragment in res/navigation/nav_graph.xml. */
object MainFragmentDirections {
  /**
   * Each action carries only its id and no arguments, so the screen it opens has to get its data
   * some other way.
   */
  fun navigateToPostFragment(): NavDirections = ActionOnlyNavDirections(R.id.navigate_to_post_fragment)

  fun navigateToHelpFragment(): NavDirections = ActionOnlyNavDirections(R.id.navigate_to_help_fragment)

  fun navigateToSysSettingFragment(): NavDirections =
    ActionOnlyNavDirections(R.id.navigate_to_sys_setting_fragment)

  fun navigateToServiceFragment(): NavDirections = ActionOnlyNavDirections(R.id.navigate_to_service_fragment)

  fun navigateToServiceInfoFragment(): NavDirections =
    ActionOnlyNavDirections(R.id.navigate_to_service_info_fragment)
}
