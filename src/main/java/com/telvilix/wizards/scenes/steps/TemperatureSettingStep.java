/*
 * Shows a number-picker dialog for one temperature value named by mJsonTag, in Celsius or
 * Fahrenheit as the saved preference says. The value is a setpoint, or a relative offset when the
 * tag ends in "Offset". showStep builds the list of displayed strings, finds the saved value among
 * them by exact text and titles the dialog after the tag. updateJsonData parses the chosen string
 * back and converts Celsius to Fahrenheit before storing it under the same tag. mTemperatureValues
 * links the two, since the picker's value is an index into it.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.util.Persistence;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureSettingStep extends WizardStep
{
   private final String mJsonTag;
   /**
    * Read once at construction, so a unit change takes effect only for steps created afterwards.
    */
   private final boolean mUseC;
   private NumberPicker mTemperature;
   private AlertDialog mAlert;
   /**
    * Displayed strings in descending order; index 0 is the highest value.
    */
   private String[] mTemperatureValues;

   public TemperatureSettingStep(Context context, String jsonTag)
   {
      super(context);
      mJsonTag = jsonTag;

      mUseC = Persistence.getUseCelsius(context);
   }

   @Override
   public void destroyStep()
   {
      if (mAlert != null)
      {
         mAlert.dismiss();
         mAlert = null;
      }
   }

   @Override
   public void showStep()
   {
      View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_temperature_setting_input, null, false);

      // set up the temperature units
      TextView tempUnits = view.findViewById(R.id.temperature_units);
      if (mUseC)
      {
         tempUnits.setText(R.string.temperature_c);
      }
      else
      {
         tempUnits.setText(R.string.temperature_f);
      }

      // set up the temperature value picker
      mTemperature = view.findViewById(R.id.temperature);
      JSONObject json = Wizard.getJsonData();

      // values are parsed back with Double.parseDouble, so format them locale-independently
      ArrayList<String> temps = new ArrayList<>();
      String value;
      if (mJsonTag.endsWith("Offset"))
      {
         if (mUseC)
         {
            // Half-degree steps from 20.0 down to -20.0, 81 entries.
            for (int i = 40; i >= -40; --i)
            {
               temps.add(String.format(Locale.US, "%2.1f", i / 2.0));
            }
            // Offsets are stored in Fahrenheit degrees, 1.8 to each Celsius degree.
            value = String.format(Locale.US, "%2.1f", json.optDouble(mJsonTag, 0.0) / 1.8);
         }
         else
         {
            // Whole degrees from 30 down to -30, 61 entries.
            for (int i = 30; i >= -30; --i)
            {
               temps.add(String.valueOf(i));
            }
            // optInt truncates a stored double; for example, 2.7 gives "2".
            value = String.valueOf(json.optInt(mJsonTag, 0));
         }
      }
      else
      {
         if (mUseC)
         {
            // Half-degree steps from 49.0 down to -18.0, 135 entries.
            for (int i = 98; i >= -36; --i)
            {
               temps.add(String.format(Locale.US, "%2.1f", i / 2.0));
            }
            // A saved setpoint is stored in Fahrenheit, so it is shown converted back.
            value = String.format(Locale.US, "%2.1f",
                  json.has(mJsonTag) ? (json.optDouble(mJsonTag) - 32.0) / 1.8 : 22.0);
         }
         else
         {
            // Whole degrees from 120 down to 0, 121 entries; with no saved value 72 is shown.
            for (int i = 120; i >= 0; --i)
            {
               temps.add(String.valueOf(i));
            }
            value = String.valueOf(json.optInt(mJsonTag, 72));
         }
      }

      mTemperatureValues = temps.toArray(new String[0]);
      mTemperature.setDisplayedValues(mTemperatureValues);
      mTemperature.setMaxValue(mTemperatureValues.length - 1);
      // The picker's range is 0 to length - 1, so its value is an index; the saved value lands on
      // an entry only if its formatted text equals that entry exactly.
      mTemperature.setValue(temps.indexOf(value));
      mTemperature.setWrapSelectorWheel(false);

      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setCancelable(false);

      // Tags other than these seven leave the dialog without a title.
      if (mJsonTag.equalsIgnoreCase("temperature"))
      {
         builder.setTitle(R.string.dialog_wizard_temperature_setting_title);
      }
      else if (mJsonTag.equalsIgnoreCase("coolOffset"))
      {
         builder.setTitle(R.string.dialog_wizard_cool_offset_setting_title);
      }
      else if (mJsonTag.equalsIgnoreCase("coolMinimum"))
      {
         builder.setTitle(R.string.dialog_wizard_cool_min_setting_title);
      }
      else if (mJsonTag.equalsIgnoreCase("coolMaximum"))
      {
         builder.setTitle(R.string.dialog_wizard_cool_max_setting_title);
      }
      else if (mJsonTag.equalsIgnoreCase("heatOffset"))
      {
         builder.setTitle(R.string.dialog_wizard_heat_offset_setting_title);
      }
      else if (mJsonTag.equalsIgnoreCase("heatMinimum"))
      {
         builder.setTitle(R.string.dialog_wizard_heat_min_setting_title);
      }
      else if (mJsonTag.equalsIgnoreCase("heatMaximum"))
      {
         builder.setTitle(R.string.dialog_wizard_heat_max_setting_title);
      }

      builder.setView(view);

      if (!mIsFirstStep)
      {
         builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
            // Previous, next and finish all save the picked value first; cancel leaves the JSON
            // data unchanged.
            updateJsonData();

            if (mListener != null) {
               mListener.showPreviousWizardStep();
            }

            mAlert = null;
         });
      }

      builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
         mAlert = null;

         if (mListener != null) {
            mListener.cancelWizard();
         }
      });

      if (mIsLastStep)
      {
         builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
            updateJsonData();

            if (mListener != null) {
               mListener.wizardComplete();
            }

            mAlert = null;
         });
      }
      else
      {
         builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
            updateJsonData();

            if (mListener != null) {
               mListener.showNextWizardStep();
            }

            mAlert = null;
         });
      }

      mAlert = builder.create();
      mAlert.show();
   }

   @Override
   protected void updateJsonData()
   {
      JSONObject json = Wizard.getJsonData();
      // For example, Fahrenheit index 48 of the setpoint list reads "72" and is saved as 72.0.
      double temperature = Double.parseDouble(mTemperatureValues[mTemperature.getValue()]);

      if (mUseC)
      {
         // Celsius is saved as Fahrenheit rounded to one decimal, for example 21.5 °C gives 21.5 ×
         // 1.8 + 32 = 70.7, and an offset of 1.5 °C gives 2.7; Fahrenheit picks are saved
         // unchanged as doubles.
         temperature *= 1.8;
         // Offsets are differences, so they get the 1.8 scale without the 32 shift.
         if (!mJsonTag.endsWith("Offset"))
         {
            temperature += 32.0;
         }
         temperature = (double)Math.round(temperature * 10) / 10.0;
      }

      try
      {
         json.put(mJsonTag, temperature);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }
}
