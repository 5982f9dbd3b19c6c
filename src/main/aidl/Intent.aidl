parcelable android.content.Intent;
