/*
 * Adapts saved templates into list rows with a fast-scroll alphabet index. The constructor
 * records, for each upper-cased first letter of a name, the first list position using it, and
 * sorts those letters into the section array that the SectionIndexer methods translate to and from
 * positions. Each row shows the template name and a summary of courses gathered from every saved
 * entry with that name. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.jalvania.easymenuplanner.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.SavedTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SavedTemplatesAdapter extends ArrayAdapter<SavedTemplate> implements SectionIndexer {

    private HashMap<String, Integer> mAlphaIndexer;
    private String[] sections;

    public SavedTemplatesAdapter(Context context, List<SavedTemplate> templates) {
        super(context, 0, templates);

        mAlphaIndexer = new HashMap<String, Integer>();
        for (int x = 0; x < templates.size(); x++) {
            // Every name needs at least one character, otherwise substring throws.
            String ch = templates.get(x).name.substring(0, 1).toUpperCase();
            // Keep only the first position of each initial letter
            if(!mAlphaIndexer.containsKey(ch)) {
                mAlphaIndexer.put(ch, x);
            }
        }
        Set<String> sectionLetters = mAlphaIndexer.keySet();
        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // Sorting gives section indices in letter order; initials C at 0 and A at 2 give sections
        // A, C.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        for (int i=0; i<sectionList.size(); i++) {
            sections[i] = sectionList.get(i);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int i) {
        // Ids come from each template's own id, which keeps the stable-id promise above tied to
        // the item and not its position.
        return getItem(i).getId();
    }

    @Override
    public int getSectionForPosition(int position) {
        // Walks from the last section back and returns the first one whose start is not after the
        // position; with A at 0 and C at 3, position 4 gives 1 and position 2 gives 0.
        for (int i = sections.length - 1; i >= 0; i--) {
            if (position >= mAlphaIndexer.get(sections[i])) {
                return i;
            }
        }
        // Reached when no section starts at or before the position, including when there are no
        // sections.
        return 0;
    }

    @Override
    public int getPositionForSection(int i) {
        // An index past the last section returns sections.length - 1 without a letter lookup.
        return (i > sections.length - 1) ? sections.length - 1 : mAlphaIndexer.get(sections[i]);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            // A recycled row already carries the ViewHolder set on it when it was first inflated
            // below.
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_template,
                    parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        SavedTemplate template = getItem(position);

        holder.name.setText(template.name);
        StringBuilder coursesInTemplate = new StringBuilder();
        // Collects every entry sharing this template's name, each holding one day's courses.
        List<SavedTemplate> templates = SavedTemplate.findByName(template.name);
        for (SavedTemplate aTemplate : templates) {
            if (aTemplate.day.breakfast != null) {
                coursesInTemplate.append(aTemplate.day.breakfast.name).append(", ");
            }
            if (aTemplate.day.firstCourse != null) {
                coursesInTemplate.append(aTemplate.day.firstCourse.name).append(", ");
            }
            if (aTemplate.day.secondCourse != null) {
                coursesInTemplate.append(aTemplate.day.secondCourse.name).append(", ");
            }
            if (aTemplate.day.thirdCourse != null) {
                coursesInTemplate.append(aTemplate.day.thirdCourse.name).append(", ");
            }
            if (aTemplate.day.dinner != null) {
                coursesInTemplate.append(aTemplate.day.dinner.name).append(", ");
            }
            if (aTemplate.day.dinnerSecondCourse != null) {
                coursesInTemplate.append(aTemplate.day.dinnerSecondCourse.name).append(", ");
            }
            if (aTemplate.day.dinnerThirdCourse != null) {
                coursesInTemplate.append(aTemplate.day.dinnerThirdCourse.name).append(", ");
            }
            // Once the text reaches 100 characters no more entries are added, and the trailing ",
            // " is left for the trim after the loop.
            if (coursesInTemplate.length() >= 100) break; // Avoid too long lines
            // Swaps this entry's trailing ", " for " / " between entries, so "Eggs, Soup, "
            // becomes "Eggs, Soup / ".
            if (coursesInTemplate.length() > 1 && coursesInTemplate.charAt(coursesInTemplate.length()-2) == ',') {
                coursesInTemplate.deleteCharAt(coursesInTemplate.length()-2);
                coursesInTemplate.deleteCharAt(coursesInTemplate.length() - 1);
                coursesInTemplate.append(" / ");
            }
        }
        // Drops the last two characters left by the final separator.
        if (coursesInTemplate.length() > 1) {
            coursesInTemplate.deleteCharAt(coursesInTemplate.length()-2);
            coursesInTemplate.deleteCharAt(coursesInTemplate.length() - 1);
        }
        // Still empty when no entry had any course set, so a placeholder text is shown.
        if (coursesInTemplate.length() == 0) {
            coursesInTemplate.append(getContext().getString(R.string.deleted_courses));
        }
        holder.coursesInTemplate.setText(coursesInTemplate);

        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.template_name) TextView name;
        @BindView(R.id.courses_in_template) TextView coursesInTemplate;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
